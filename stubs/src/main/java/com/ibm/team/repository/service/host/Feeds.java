// Stand-in for the host platform's feed service: the feed entries of the stored change events. An
// event's initial entry carries its title and is handed to a change event renderer (an
// IChangeEventRenderer service), which adds the link, the text elements and the author; a renderer
// that answers null drops the event from the feed. No feed document is written.
package com.ibm.team.repository.service.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;

public class Feeds {

	private final ItemStore fItems;

	public Feeds(ItemStore items) {
		fItems = items;
	}

	/** The rendered entries of the stored change events about the item, in the order of their saves. */
	public List<Entry> render(IChangeEventRenderer renderer, IItemHandle item) {
		List<Entry> entries = new ArrayList<Entry>();
		for (Object each : fItems.select(stored -> stored instanceof IChangeEvent && ((IChangeEvent) stored).getItem() != null && item.getItemId().equals(((IChangeEvent) stored).getItem().getItemId()))) {
			IChangeEvent event = (IChangeEvent) each;
			Entry entry = (Entry) renderer.renderFeedEntry(new Factory(), new Entry(event.getTitle()), event);
			if (entry != null)
				entries.add(entry);
		}
		return entries;
	}

	/** A feed entry: title, link, author and the text elements by name. */
	public static class Entry implements IFeedEntry {
		private final String fTitle;
		private IFeedLink fLink;
		private IFeedPerson fAuthor;
		private final Map<String, String> fNamespaces = new LinkedHashMap<String, String>();
		private final Map<String, IFeedText> fElements = new LinkedHashMap<String, IFeedText>();

		public Entry(String title) {
			fTitle = title;
		}

		public String getTitle() {
			return fTitle;
		}

		public IFeedPerson getAuthor() {
			return fAuthor;
		}

		public IFeedLink getLink() {
			return fLink;
		}

		public void addNamespace(String prefix, String uri) {
			fNamespaces.put(prefix, uri);
		}

		public void addTextElement(String name, IFeedText text) {
			fElements.put(name, text);
		}

		/** The text of each element, by name. */
		public Map<String, String> getTextElements() {
			Map<String, String> texts = new LinkedHashMap<String, String>();
			for (Map.Entry<String, IFeedText> element : fElements.entrySet())
				texts.put(element.getKey(), ((Text) element.getValue()).getText());
			return texts;
		}

		public void setAuthor(IFeedPerson author) {
			fAuthor = author;
		}

		public void setLink(IFeedLink link) {
			fLink = link;
		}

		public void setActivityType(IFeedText type) {
			fElements.put("activity:type", type); //$NON-NLS-1$
		}

		public void setActivityStreamTitle(IFeedText title) {
			fElements.put("activity:title", title); //$NON-NLS-1$
		}
	}

	/** Makes the links, persons and texts of the entries. */
	public static class Factory implements IFeedFactory {
		public IFeedLink createLink(final String href) {
			return () -> href;
		}

		public IFeedPerson createPerson(final IContributor contributor) {
			return new IFeedPerson() {
				public String getUri() {
					return null;
				}

				public String getName() {
					return contributor.getName();
				}
			};
		}

		public IFeedText createText(String text, IFeedText.Type type) {
			return new Text(text, type);
		}
	}

	/** A text construct. */
	public static class Text implements IFeedText {
		private final String fText;
		private final Type fType;

		Text(String text, Type type) {
			fText = text;
			fType = type;
		}

		public String getText() {
			return fText;
		}

		public Type getType() {
			return fType;
		}
	}
}
