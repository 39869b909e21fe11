// Stand-in for the host platform's XML string: a text held as XML markup, made from plain text
// (escaped) or from XML text (kept), and read back either way.
package com.ibm.team.foundation.common.text;

public final class XMLString {

	public static final XMLString EMPTY = new XMLString(""); //$NON-NLS-1$

	private final String fXMLText;

	private XMLString(String xmlText) {
		fXMLText = xmlText == null ? "" : xmlText; //$NON-NLS-1$
	}

	public static XMLString createFromPlainText(String plainText) {
		if (plainText == null)
			return EMPTY;
		StringBuilder b = new StringBuilder();
		for (char c : plainText.toCharArray()) {
			switch (c) {
			case '<': b.append("&lt;"); break; //$NON-NLS-1$
			case '>': b.append("&gt;"); break; //$NON-NLS-1$
			case '&': b.append("&amp;"); break; //$NON-NLS-1$
			case '"': b.append("&quot;"); break; //$NON-NLS-1$
			case '\'': b.append("&#039;"); break; //$NON-NLS-1$
			default: b.append(c);
			}
		}
		return new XMLString(b.toString());
	}

	public static XMLString createFromXMLText(String xmlText) {
		return xmlText == null ? EMPTY : new XMLString(xmlText);
	}

	public String getXMLText() {
		return fXMLText;
	}

	/** The text with its markup removed and its entities resolved; &lt;br/&gt; becomes a line break. */
	public String getPlainText() {
		String s = fXMLText.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#039;", "'").replace("&apos;", "'") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
				.replace("&nbsp;", " ").replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	public boolean isEmpty() {
		return fXMLText.length() == 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XMLString && ((XMLString) obj).fXMLText.equals(fXMLText);
	}

	@Override
	public int hashCode() {
		return fXMLText.hashCode();
	}

	@Override
	public String toString() {
		return fXMLText;
	}
}
