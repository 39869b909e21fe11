/*
 * Rewrites the links inside a work item's text between URL form and JPI form using an
 * IJPIMappingService: saving maps URLs to JPI and fetching maps them back. Both entry points go
 * through rewrite, which does nothing when the service has no mappings and otherwise runs the
 * summary, description, comments and custom string attributes through translate. translate finds
 * links with the URILinkDetector pattern, decodes XML entities, maps each link, re-encodes it and
 * splices it into a copy of the text. A null result means nothing changed, so the field's setter
 * is skipped.
 */
package com.ibm.team.workitem.service.internal.urlrewriter;

import com.ibm.team.foundation.common.URILinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.mapping.IRepositoryItemURLRewriter;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkItemURLRewriter implements IRepositoryItemURLRewriter<IWorkItem> {
    
    /**
     * Declares getPattern public so the constructor can read the detector's link pattern.
     */
    private static class PublicURILinkDetector extends URILinkDetector {
        
        public Pattern getPattern() {
            return super.getPattern();
        }
        
    }

	/**
	 * One compiled pattern serves every translate call; each call creates its own Matcher from it.
	 */
	private Pattern fPattern;
    
    public WorkItemURLRewriter() {
        this.fPattern = new PublicURILinkDetector().getPattern();
    }

	public void rewriteItemOnSave(IJPIMappingService jService, IWorkItem item) throws TeamRepositoryException {
		rewrite(jService, item, true);
	}

	public void rewriteItemOnFetch(IJPIMappingService jService, IWorkItem item) throws TeamRepositoryException {
		rewrite(jService, item, false);
	}
	
	/**
	 * toJPI true maps URLs to JPI (on save) and false maps JPI to URLs (on fetch); fields are
	 * rewritten in the order summary, description, comments, custom attributes.
	 */
	private void rewrite(IJPIMappingService jService, IWorkItem item, boolean toJPI) throws TeamRepositoryException {
		
		if (!jService.hasMappings()) {
			return;
		}

		rewriteSummary(jService, item, toJPI);
		rewriteDescription(jService, item, toJPI);
		rewriteComments(jService, item, toJPI);
		rewriteCustomAttributes(jService, item, toJPI);
	}

	
	private void rewriteDescription(IJPIMappingService jService, IWorkItem item, boolean toJPI) throws TeamRepositoryException {
		// An unset description is left alone, and a null from translate means no link changed, so
		// the setter is skipped and the item stays unmodified.
		if (item.isPropertySet(IWorkItem.DESCRIPTION_PROPERTY)) {
			WorkItemImpl impl = (WorkItemImpl)item;
			String description = impl.getDescription();
            String newDescription = translate(jService, description, toJPI);
            if (newDescription != null) {
                impl.setDescription(newDescription);
            }
		}
	}

	private void rewriteSummary(IJPIMappingService jService, IWorkItem item, boolean toJPI) throws TeamRepositoryException {
		if (item.isPropertySet(IWorkItem.SUMMARY_PROPERTY)) {
			WorkItemImpl impl = (WorkItemImpl)item;
			String summary = impl.getSummary();
            String newSummary = translate(jService, summary, toJPI);
            if (newSummary != null) {
                impl.setSummary(newSummary);
            }
		}
	}

	private void rewriteComments(IJPIMappingService jService, IWorkItem item, boolean toJPI) throws TeamRepositoryException {
		// Each comment is cast to the Comment model class because only that type offers setContent
		// here.
		if (item.isPropertySet(IWorkItem.COMMENTS_PROPERTY)) {
			IComment[] comments = item .getComments().getContents();
			for (int i = 0; i < comments.length; i++) {
				Comment comment = (Comment) comments[i];
				String content = comment.getContent();
                String newContent = translate(jService, content, toJPI);
                if (newContent != null) {
                    comment.setContent(newContent);
                }
			}
		}
	}

	
	private void rewriteCustomAttributes(IJPIMappingService jService, IWorkItem item, boolean toJPI)
			throws TeamRepositoryException {
		// Unlike the built-in fields there is no isPropertySet check; the string, medium string
		// and large string extension maps are each handled the same way, value by value.
		WorkItemImpl impl = (WorkItemImpl)item;
		Map<String, String> stringExtensions = impl.getStringExtensions();
		Iterator<Entry<String, String>> iterator = stringExtensions.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String, String> entry = iterator.next();
			String newContent = translate(jService, entry.getValue(), toJPI);
            if (newContent != null) {
                impl.setStringExtension(entry.getKey(), newContent);
            }
		}
		
		Map<String, String> mediumStringExtensions = impl.getMediumStringExtensions();
		iterator = mediumStringExtensions.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String, String> entry = iterator.next();
			String newContent = translate(jService, entry.getValue(), toJPI);
            if (newContent != null) {
                impl.setMediumStringExtension(entry.getKey(), newContent);
            }
		}
		
		Map<String, String> largeStringExtensions = impl.getLargeStringExtensions();
		iterator = largeStringExtensions.entrySet().iterator();
		while (iterator.hasNext())
		{
			Entry<String, String> entry = iterator.next();
			String newContent = translate(jService, entry.getValue(), toJPI);
            if (newContent != null) {
                impl.setLargeStringExtension(entry.getKey(), newContent);
            }
		}	
	}

	/**
	 * If no substitions are necessary, then this method will return null.
	 */
	public String translate(IJPIMappingService jService, String content, boolean toJPI) throws TeamRepositoryException {
		// Null or empty content is reported exactly like content with no changed links.
		if (content == null || content.length() == 0) {
			return null;
        }
		// Built lazily on the first changed link, so it stays null when every link maps to itself.
		StringBuilder newContent = null;
		// Index just past the last replaced link; the text from here up to the next changed match
		// is copied verbatim.
		int rewritePosition = 0;

		Matcher matcher = fPattern.matcher(content);
		
		while (matcher.find()) {
			String href = matcher.group();
			if (href != null) {
				// Matched text may hold XML entities such as &amp;, so it is decoded before
				// mapping and the result is encoded again on output.
				href = decodeFromXML(href);
				String newHref = toJPI ? jService.urlToJpi(href) : jService.jpiToUrl(href);
				// Unchanged links are not spliced; they are copied later as part of the gap text.
				// Example: in "see A and B" where only B maps to C, the builder gets "see A and "
				// plus C, and rewritePosition moves to the end of B.
				if (!href.equals(newHref)) {
					int offset = matcher.start();
					int end = matcher.end();
					if (newContent == null) {
						newContent = new StringBuilder();						
					}
					newContent.append(content.substring(rewritePosition, offset));
					newContent.append(encodeToXML(newHref));
					rewritePosition = end;
				}
			}
		}

		if (newContent == null) {
			return null;
		}
		// Appends the tail after the last replaced link, which is empty when the text ends with
		// that link.
		newContent.append(content.substring(rewritePosition));
		return newContent.toString();
	}
	
	private static String decodeFromXML(String string) {
		return XMLString.createFromXMLText(string).getPlainText();
	}

	private static String encodeToXML(String string) {
		return XMLString.createFromPlainText(string).getXMLText();
	}

}
