// Stand-in for the host platform's DetectedTextLink: a link found in text (offset, length, text) and the URIs it stands for.
package com.ibm.team.foundation.common;

import java.net.URI;
import java.util.List;

public abstract class DetectedTextLink {

	private int fOffset;
	private int fLength;
	private String fText;
	/** Whether the link stands in the content of a link of the XML text searched (LinkDetector.match). */
	boolean fInStructuredLink;

	protected DetectedTextLink() {
	}

	protected DetectedTextLink(int offset, int length, String text) {
		fOffset = offset;
		fLength = length;
		fText = text;
	}

	/** The text of the link as it stands in the text searched. */
	public String getText() {
		return fText;
	}

	public List<URI> createURIs() {
		return java.util.Collections.emptyList();
	}

	public int getOffset() {
		return fOffset;
	}

	public int getLength() {
		return fLength;
	}

	/** Places the link at this offset up to that one, as another text holds it (LinkDetector.match(XMLString)). */
	void moveTo(int offset, int end) {
		fOffset = offset;
		fLength = end - offset;
	}

	public boolean isInStructuredLink() {
		return fInStructuredLink;
	}
}
