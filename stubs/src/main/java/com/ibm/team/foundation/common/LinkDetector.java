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

	/**
	 * The links in the text of the XML string (its markup left out, its entities read), by their offsets in the XML text, as
	 * the callers replace or cut them there; a link in the content of an a element is in a structured link.
	 */
	public List<DetectedTextLink> match(com.ibm.team.foundation.common.text.XMLString arg0) {
		String xml = arg0.getXMLText();
		StringBuilder plain = new StringBuilder();
		List<Integer> starts = new java.util.ArrayList<Integer>(), ends = new java.util.ArrayList<Integer>(); // of each plain character in the XML text
		java.util.regex.Matcher markup = java.util.regex.Pattern.compile("(?i)(<br\\s*/?>)|<[^>]*>|&(lt|gt|quot|#039|apos|nbsp|amp);").matcher(xml); //$NON-NLS-1$
		for (int i = 0; i < xml.length();) {
			boolean found = markup.region(i, xml.length()).lookingAt();
			String read = !found ? xml.substring(i, i + 1) : markup.group(1) != null ? "\n" : markup.group(2) == null ? "" //$NON-NLS-1$ //$NON-NLS-2$
					: com.ibm.team.foundation.common.text.XMLString.createFromXMLText(markup.group()).getPlainText();
			int end = found ? markup.end() : i + 1;
			for (int k = 0; k < read.length(); k++, starts.add(i), ends.add(end))
				plain.append(read.charAt(k));
			i = end;
		}
		List<DetectedTextLink> links = match(plain.toString());
		for (DetectedTextLink link : links)
			link.moveTo(starts.get(link.getOffset()), ends.get(link.getOffset() + link.getLength() - 1));
		java.util.regex.Matcher anchor = java.util.regex.Pattern.compile("(?is)<a\\b[^>]*>.*?</a\\s*>").matcher(xml); //$NON-NLS-1$
		while (anchor.find())
			for (DetectedTextLink link : links)
				link.fInStructuredLink |= link.getOffset() >= anchor.start() && link.getOffset() < anchor.end();
		return links;
	}

	public void dispose() {
		}

	/** Hands the context (base URI, project area) on to the text link detectors. */
	public void setContext(Object contextProvider) {
		for (TextLinkDetector detector : fDetectors)
			detector.setContext(contextProvider);
	}
}
