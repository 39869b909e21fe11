// Stand-in for the host platform's text link detection: finds absolute URIs (scheme://...) in text.
package com.ibm.team.foundation.common;

import java.util.regex.Pattern;

public class URILinkDetector extends TextLinkDetector {

	/** A scheme, "://", then anything up to white space, a quote or a tag; closing punctuation is left out. */
	private static final Pattern URI_PATTERN = Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s<>\"']*[^\\s<>\"'.,;:!?)\\]]"); //$NON-NLS-1$

	protected Pattern getPattern() {
		return URI_PATTERN;
	}
}
