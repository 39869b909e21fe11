// Stand-in for the host platform's content type: a MIME type value with named constants.
package com.ibm.team.calm.foundation.common;

public class ContentType {

	public static final ContentType XML = new ContentType("application/xml"); //$NON-NLS-1$
	public static final ContentType XML_APP = new ContentType("application/xml"); //$NON-NLS-1$
	public static final ContentType RDF = new ContentType("application/rdf+xml"); //$NON-NLS-1$
	public static final ContentType TURTLE = new ContentType("text/turtle"); //$NON-NLS-1$
	public static final ContentType TURTLE_PROV = new ContentType("application/x-turtle"); //$NON-NLS-1$
	public static final ContentType N3 = new ContentType("text/n3"); //$NON-NLS-1$

	private final String fValue;
	private final String fSelector;

	public ContentType(String value) {
		this(value, ""); //$NON-NLS-1$
	}

	/** A content type with a selector, a named variant of the same MIME type (such as "hover"). */
	public ContentType(String value, String selector) {
		fValue = value;
		fSelector = selector == null ? "" : selector; //$NON-NLS-1$
	}

	public String getMimeType() {
		return mimeType(fValue);
	}

	public String getSelector() {
		return fSelector;
	}

	public String getValue() {
		return fValue;
	}

	/** Whether both have the same media type, such as "text/turtle"; parameters and case are ignored. */
	public boolean sameMimeType(ContentType other) {
		return other != null && mimeType(fValue).equals(mimeType(other.fValue));
	}

	private static String mimeType(String value) {
		int semicolon = value.indexOf(';');
		return (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase();
	}
}
