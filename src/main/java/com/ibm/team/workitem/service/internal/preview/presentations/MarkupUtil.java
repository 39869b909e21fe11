package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.text.XMLString;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Helpers for the markup that the presentations write: the fonts of the previews, trimming of XML
 * text and turning detected text links into anchors.
 */
public class MarkupUtil {

	private static final String FONT_FAMILY = "font-family: 'Lucida Grande', 'Helvetica Neue', Helvetica, Arial, sans-serif;"; //$NON-NLS-1$
	private static final String ELLIPSIS = "..."; //$NON-NLS-1$
	/** Elements that have no end tag in HTML. */
	private static final List<String> VOID_ELEMENTS = Arrays.asList("br", "img", "hr", "input", "meta", "link"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private MarkupUtil() {
	}

	/**
	 * @return the CSS declarations of the font of the whole preview
	 */
	public static String getGlobalFont() {
		return FONT_FAMILY + " font-size: 12px;"; //$NON-NLS-1$
	}

	/**
	 * @return the CSS declarations of the font of the preview's tables
	 */
	public static String getFont() {
		return FONT_FAMILY + " font-size: 11px;"; //$NON-NLS-1$
	}

	/**
	 * Trims XML text to at most <code>maxLength</code> visible characters (an entity counts as one)
	 * and appends an ellipsis if anything was cut. Elements open at the cut are closed, so the
	 * result stays well-formed.
	 * 
	 * @param xmlText the XML text
	 * @param maxLength the number of visible characters to keep
	 * @return the trimmed XML text, or the given text if it is short enough
	 */
	public static String trim(String xmlText, int maxLength) {
		if (xmlText == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		LinkedList<String> openElements = new LinkedList<String>();
		int visible = 0;
		int i = 0;
		int length = xmlText.length();
		while (i < length) {
			char c = xmlText.charAt(i);
			if (c == '<') {
				// An unterminated tag ends the scan, and the original text is returned.
				int end = xmlText.indexOf('>', i);
				if (end < 0) {
					break;
				}
				// Tags are copied whole and do not count as visible characters.
				String tag = xmlText.substring(i, end + 1);
				trackElement(tag, openElements);
				result.append(tag);
				i = end + 1;
				continue;
			}
			// Checked before appending, so exactly maxLength visible characters are kept and the
			// ellipsis is added only if more follow. E.g. "abcdef" with 3 gives "abc...", while
			// "abc" with 3 is returned unchanged.
			if (visible == maxLength) {
				result.append(ELLIPSIS);
				// openElements holds the innermost element first, so the end tags come out in
				// nesting order.
				for (String element : openElements) {
					result.append("</").append(element).append('>'); //$NON-NLS-1$
				}
				return result.toString();
			}
			int next = i + 1;
			if (c == '&') {
				// An entity such as &amp; is copied whole and counts as one. A '&' with no later
				// ';' counts alone.
				int semicolon = xmlText.indexOf(';', i);
				if (semicolon > 0) {
					next = semicolon + 1;
				}
			}
			result.append(xmlText, i, next);
			visible++;
			i = next;
		}
		return xmlText;
	}

	/** Pushes an opening element, pops a closing one; comments, declarations and empty elements are left alone. */
	private static void trackElement(String tag, LinkedList<String> openElements) {
		// Comments, declarations, processing instructions and self-closing tags open nothing.
		if (tag.startsWith("<!") || tag.startsWith("<?") || tag.endsWith("/>")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return;
		}
		boolean closing = tag.startsWith("</"); //$NON-NLS-1$
		String name = tag.substring(closing ? 2 : 1, tag.length() - 1).trim();
		int space = name.indexOf(' ');
		if (space > 0) {
			name = name.substring(0, space);
		}
		// Void elements are never closed at the cut, since HTML gives them no end tag.
		if (VOID_ELEMENTS.contains(name.toLowerCase())) {
			return;
		}
		if (!closing) {
			openElements.addFirst(name);
		} else {
			// Removes the first, innermost, element of that name; an unmatched end tag changes
			// nothing.
			openElements.remove(name);
		}
	}

	/**
	 * Replaces each detected link in the XML text by an anchor to its first URI. Links that lie in
	 * a structured link already, or that have no URI, are left as they are.
	 * 
	 * @param xmlText the XML text that the links were detected in
	 * @param detectedLinks the links, with offsets into the XML text
	 * @param target the target window of the anchors, or null for none
	 * @return the XML text with the anchors
	 */
	public static String replaceLinks(String xmlText, List<DetectedTextLink> detectedLinks, String target) {
		List<DetectedTextLink> links = new ArrayList<DetectedTextLink>(detectedLinks);
		Collections.sort(links, new Comparator<DetectedTextLink>() {
			public int compare(DetectedTextLink first, DetectedTextLink second) {
				return first.getOffset() - second.getOffset();
			}
		});
		StringBuilder result = new StringBuilder(xmlText);
		// Replaced from the last to the first, so the offsets of the ones before stay valid.
		for (int i = links.size() - 1; i >= 0; i--) {
			DetectedTextLink link = links.get(i);
			if (link.isInStructuredLink()) {
				continue;
			}
			Collection<? extends URI> uris = link.createURIs();
			Iterator<? extends URI> iterator = uris != null ? uris.iterator() : null;
			if (iterator == null || !iterator.hasNext()) {
				continue;
			}
			// The URI is converted to XML text before it goes into the href.
			String href = XMLString.createFromPlainText(iterator.next().toString()).getXMLText();
			int start = link.getOffset();
			int end = start + link.getLength();
			StringBuilder anchor = new StringBuilder("<a href=\"").append(href).append('"'); //$NON-NLS-1$
			if (target != null) {
				anchor.append(" target=\"").append(target).append('"'); //$NON-NLS-1$
			}
			// The anchor text comes from the original text, whose offsets the replacements further
			// on have not shifted.
			anchor.append('>').append(xmlText, start, end).append("</a>"); //$NON-NLS-1$
			result.replace(start, end, anchor.toString());
		}
		return result.toString();
	}
}
