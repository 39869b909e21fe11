// Stand-in for the host platform's text link detection: finds absolute URIs (scheme://...) in text.
package com.ibm.team.foundation.common;

import java.util.regex.Pattern;

public class URILinkDetector extends TextLinkDetector {

	/** A scheme, "://", then anything up to white space, a quote or a tag; closing punctuation is left out. */
	private static final Pattern URI_PATTERN = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s<>\"']*[^\\s<>\"'.,;:!?)\\]]"); //$NON-NLS-1$

	protected Pattern getPattern() {
		return URI_PATTERN;
	}

	/** A URI found in text. */
	public static class DetectedURITextLink extends DetectedTextLink {

		private final java.net.URI fUri;

		public DetectedURITextLink(int offset, int length, String text, java.net.URI uri) {
			super(offset, length, text);
			fUri = uri;
		}

		@Override
		public java.util.List<java.net.URI> createURIs() {
			return java.util.Collections.singletonList(fUri);
		}
	}

	/** The URIs in the text, in order. */
	@Override
	public java.util.List<DetectedTextLink> match(String text) {
		java.util.List<DetectedTextLink> result = new java.util.ArrayList<DetectedTextLink>();
		for (DetectedTextLink link : super.match(text))
			result.add(new DetectedURITextLink(link.getOffset(), link.getLength(), link.getText(), link.createURIs().get(0)));
		return result;
	}
}
