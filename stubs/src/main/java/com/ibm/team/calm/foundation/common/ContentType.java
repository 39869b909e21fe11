// Stand-in for the host platform's content type: a MIME type value with named constants.
package com.ibm.team.calm.foundation.common;

public class ContentType {

	public static final ContentType XML = new ContentType("application/xml"); //$NON-NLS-1$
	public static final ContentType XML_APP = new ContentType("application/xml"); //$NON-NLS-1$
	public static final ContentType RDF = new ContentType("application/rdf+xml"); //$NON-NLS-1$
	public static final ContentType TURTLE = new ContentType("text/turtle"); //$NON-NLS-1$
	public static final ContentType TURTLE_PROV = new ContentType("application/x-turtle"); //$NON-NLS-1$
	public static final ContentType N3 = new ContentType("text/n3"); //$NON-NLS-1$

	public static final ContentType OSLC_CHANGE_REQUEST_XML = new ContentType("application/x-oslc-cm-change-request+xml"); //$NON-NLS-1$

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

	public static final ContentType ANY = new ContentType("*/*"); //$NON-NLS-1$
	public static final ContentType HTML = new ContentType("text/html"); //$NON-NLS-1$
	public static final ContentType HOVER_HTML = new ContentType("text/html", "hover"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ContentType HOVER_HTML_SMALL = new ContentType("text/html", "smallHover"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ContentType JSON = new ContentType("application/json"); //$NON-NLS-1$
	public static final ContentType JSON_DEPRECATED = new ContentType("text/json"); //$NON-NLS-1$
	public static final ContentType ATOM = new ContentType("application/atom+xml"); //$NON-NLS-1$
	public static final ContentType RSS = new ContentType("application/rss+xml"); //$NON-NLS-1$
	public static final ContentType XHTML = new ContentType("application/xhtml+xml"); //$NON-NLS-1$
	public static final ContentType TEXT_PLAIN = new ContentType("text/plain"); //$NON-NLS-1$
	public static final ContentType CSS = new ContentType("text/css"); //$NON-NLS-1$
	public static final ContentType PDF = new ContentType("application/pdf"); //$NON-NLS-1$
	public static final ContentType FORM_URLENCODED = new ContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
	public static final ContentType MULTIPART_FORMDATA = new ContentType("multipart/form-data"); //$NON-NLS-1$
	public static final ContentType SPARQL_QUERY = new ContentType("application/sparql-query"); //$NON-NLS-1$
	public static final ContentType OSLC_CHANGE_REQUEST_XML2 = new ContentType("application/x-oslc-cm-changerequest+xml"); //$NON-NLS-1$
	public static final ContentType OSLC_CHANGE_REQUEST_JSON = new ContentType("application/x-oslc-cm-change-request+json"); //$NON-NLS-1$
	public static final ContentType OSLC_CHANGE_REQUEST_JSON2 = new ContentType("application/x-oslc-cm-changerequest+json"); //$NON-NLS-1$
	public static final ContentType OSLC_SERVICE_CATALOG_XML = new ContentType("application/x-oslc-disc-service-provider-catalog+xml"); //$NON-NLS-1$
	public static final ContentType OSLC_SERVICE_XML = new ContentType("application/x-oslc-cm-service-description+xml"); //$NON-NLS-1$
	public static final ContentType COMPACT_RENDERING = new ContentType("application/x-jazz-compact-rendering"); //$NON-NLS-1$
	public static final ContentType UI_PREVIEW = new ContentType("application/x-oslc-compact+xml"); //$NON-NLS-1$
	public static final ContentType UNKNOWN = new ContentType("application/unknown"); //$NON-NLS-1$
	public static final ContentType OCTET_STREAM = new ContentType("application/octet-stream"); //$NON-NLS-1$

	/** Equal when value and selector are equal. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ContentType))
			return false;
		ContentType other = (ContentType) obj;
		return fValue.equals(other.fValue) && fSelector.equals(other.fSelector);
	}

	@Override
	public int hashCode() {
		return fValue.hashCode() ^ fSelector.hashCode();
	}

	@Override
	public String toString() {
		return fValue;
	}
}
