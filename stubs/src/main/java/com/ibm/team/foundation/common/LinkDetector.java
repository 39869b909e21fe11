// Stand-in for the host platform's LinkDetector: runs its text link detectors (by default the URI detector) over a text.
package com.ibm.team.foundation.common;

import java.util.List;

public abstract class LinkDetector {

	private final List<TextLinkDetector> fDetectors = new java.util.ArrayList<TextLinkDetector>(java.util.Collections.singletonList(new URILinkDetector()));

	public List<TextLinkDetector> getTextLinkDetectors() {
		return new java.util.ArrayList<TextLinkDetector>(fDetectors);
	}

	public void removeTextLinkDetector(TextLinkDetector arg0) {
		fDetectors.remove(arg0);
	}

	public void addTextLinkDetector(TextLinkDetector detector) {
		fDetectors.add(detector);
	}

	/** The links that the detectors find in the text, by offset; where two overlap, the first found is kept. */
	public List<DetectedTextLink> match(String arg0) {
		List<DetectedTextLink> result = new java.util.ArrayList<DetectedTextLink>();
		for (TextLinkDetector detector : fDetectors) {
			for (DetectedTextLink link : detector.match(arg0)) {
				boolean overlaps = false;
				for (DetectedTextLink other : result)
					overlaps |= link.getOffset() < other.getOffset() + other.getLength() && other.getOffset() < link.getOffset() + link.getLength();
				if (!overlaps)
					result.add(link);
			}
		}
		result.sort((a, b) -> Integer.compare(a.getOffset(), b.getOffset()));
		return result;
	}

	/** The links in the content of the XML text (its tags left out), by their offsets in the XML text; a link in the content of an a element is in a structured link. */
	public List<DetectedTextLink> match(com.ibm.team.foundation.common.text.XMLString arg0) {
		String xml = arg0.getXMLText();
		java.util.regex.Matcher tag = java.util.regex.Pattern.compile("<[^>]*>").matcher(xml); //$NON-NLS-1$
		StringBuilder content = new StringBuilder(xml);
		while (tag.find())
			for (int i = tag.start(); i < tag.end(); i++)
				content.setCharAt(i, ' ');
		List<DetectedTextLink> result = match(content.toString());
		java.util.regex.Matcher anchor = java.util.regex.Pattern.compile("(?is)<a\\b[^>]*>.*?</a\\s*>").matcher(xml); //$NON-NLS-1$
		while (anchor.find())
			for (DetectedTextLink link : result)
				link.fInStructuredLink |= link.getOffset() >= anchor.start() && link.getOffset() < anchor.end();
		return result;
	}

	public void dispose() {
		}

	/** Hands the context (base URI, project area) on to the text link detectors. */
	public void setContext(Object contextProvider) {
		for (TextLinkDetector detector : fDetectors)
			detector.setContext(contextProvider);
	}
}
