// Stand-in for the host platform's feed service: the feed entries of the stored change events. An
// event's initial entry carries its title and is handed to a change event renderer (an
// IChangeEventRenderer service), which adds the link, the text elements and the author (a contributor,
// with the URI that the contributor service gives it); a renderer
// that answers null drops the event from the feed. A feed request
// (/service/com.ibm.team.repository.common.service.IFeedService/feed?provider=<class>&max=..&since=<ms>&<the
// provider's own parameters>) goes to the declared feed provider (IFeedItemQuery) of that implementation
// class; its change events are rendered and written as an Atom feed.
package com.ibm.team.repository.service.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.feed.FeedItemNotFoundException;
import com.ibm.team.repository.service.feed.IChangeEventRenderer;
import com.ibm.team.repository.service.feed.IFeedEntry;
import com.ibm.team.repository.service.feed.IFeedFactory;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.repository.service.feed.IFeedLink;
import com.ibm.team.repository.service.feed.IFeedPerson;
import com.ibm.team.repository.service.feed.IFeedText;

public class Feeds {

	private final ItemStore fItems;
	private final Contributors fContributors;

	public Feeds(ItemStore items, Contributors contributors) {
		fItems = items;
		fContributors = contributors;
	}

	/**
	 * Answers a feed request: the provider that the request names (by its implementation class) finds
	 * the change events, the first renderer that renders an event gives its entry.
	 */
	public void serve(List<Object> providers, List<Object> renderers, javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws java.io.IOException {
		IFeedItemQuery provider = null;
		for (Object each : providers == null ? new ArrayList<Object>() : providers)
			if (each.getClass().getName().equals(req.getParameter("provider"))) //$NON-NLS-1$
				provider = (IFeedItemQuery) each;
		if (provider == null) {
			resp.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_FOUND, "No feed provider " + req.getParameter("provider")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		IFeedItemQuery.Response response;
		try {
			String since = req.getParameter("since"); //$NON-NLS-1$
			String max = req.getParameter("max"); //$NON-NLS-1$
			response = provider.getItems(req.getParameterMap(), since == null ? null : new java.sql.Timestamp(Long.parseLong(since)), max == null ? 100 : Integer.parseInt(max));
		} catch (FeedItemNotFoundException e) {
			resp.sendError(javax.servlet.http.HttpServletResponse.SC_NOT_FOUND, e.getMessage());
			return;
		} catch (TeamRepositoryException | NumberFormatException e) {
			resp.sendError(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		}
		if (response == null) {
			resp.sendError(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST, "Feed parameters not understood"); //$NON-NLS-1$
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:activity=\"http://activitystrea.ms/spec/1.0/\" xmlns:syndication=\"http://purl.org/rss/1.0/modules/syndication/\"><title>"); //$NON-NLS-1$
		xml.append(escape(response.getTitle() == null ? provider.getClass().getSimpleName() : response.getTitle())).append("</title>\n"); //$NON-NLS-1$
		for (IChangeEvent event : response.getChangeEvents()) {
			Entry entry = null;
			for (Object renderer : renderers == null ? new ArrayList<Object>() : renderers)
				if (entry == null) {
					Entry initial = new Entry(event.getTitle());
					initial.fUpdated = event.getTime();
					entry = (Entry) ((IChangeEventRenderer) renderer).renderFeedEntry(new Factory(fContributors), initial, event);
				}
			if (entry != null)
				entry.write(xml);
		}
		resp.setContentType("application/atom+xml;charset=UTF-8"); //$NON-NLS-1$
		resp.getOutputStream().write(xml.append("</feed>\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)); //$NON-NLS-1$
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	}

	/** A feed entry: title, updated time, link, author and the text elements by name. */
	public static class Entry implements IFeedEntry {
		private final String fTitle;
		private IFeedLink fLink;
		private IFeedPerson fAuthor;
		private java.util.Date fUpdated; // the change event's time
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

		/** The entry as an Atom entry, its namespaces declared on it; the title, the change event's, is HTML text (a work item's summary is in it as XML text). */
		void write(StringBuilder xml) {
			xml.append("<entry"); //$NON-NLS-1$
			for (Map.Entry<String, String> namespace : fNamespaces.entrySet())
				xml.append(" xmlns:").append(namespace.getKey()).append("=\"").append(escape(namespace.getValue())).append('"'); //$NON-NLS-1$ //$NON-NLS-2$
			xml.append("><title type=\"html\">").append(escape(fTitle)).append("</title>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (fUpdated != null)
				xml.append("<updated>").append(fUpdated.toInstant()).append("</updated>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (fLink != null)
				xml.append("<link href=\"").append(escape(fLink.getHref())).append("\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (fAuthor != null)
				xml.append("<author><name>").append(escape(fAuthor.getName())).append("</name></author>"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Map.Entry<String, String> element : getTextElements().entrySet())
				xml.append('<').append(element.getKey()).append('>').append(escape(element.getValue())).append("</").append(element.getKey()).append('>'); //$NON-NLS-1$
			xml.append("</entry>\n"); //$NON-NLS-1$
		}
	}

	/** Makes the links, persons (contributors by their URIs) and texts of the entries. */
	public static class Factory implements IFeedFactory {
		private final Contributors fContributors;

		Factory(Contributors contributors) {
			fContributors = contributors;
		}

		public IFeedLink createLink(final String href) {
			return () -> href;
		}

		public IFeedPerson createPerson(final IContributor contributor) {
			return new IFeedPerson() {
				public String getUri() {
					try {
						return fContributors.getURIForContributor(contributor);
					} catch (TeamRepositoryException e) {
						return null; // a contributor that is not stored has no URI
					}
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
