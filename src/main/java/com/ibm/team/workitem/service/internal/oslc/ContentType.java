package com.ibm.team.workitem.service.internal.oslc;

import org.eclipse.core.runtime.Assert;

/**
 * A MIME type plus an optional selector, so two renderings of the same MIME type, such as the
 * hover variants, are distinct values.
 */
public class ContentType 
{
	public static final ContentType HTML = new ContentType("text/html"); //$NON-NLS-1$
	/**
	 * Equal MIME type to HTML but not equal as a ContentType, because the selector differs; use
	 * sameMimeType to match all three.
	 */
	public static final ContentType HOVER_HTML = new ContentType("text/html", "hover"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ContentType HOVER_HTML_SMALL = new ContentType("text/html", "smallHover"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ContentType JSON = new ContentType("application/json"); //$NON-NLS-1$
	/**
	 * Kept beside JSON so both spellings can be matched; the two are not equal and do not share a
	 * MIME type.
	 */
	public static final ContentType JSON_DEPRECATED = new ContentType("text/json"); //$NON-NLS-1$
	public static final ContentType ATOM = new ContentType("application/atom+xml"); //$NON-NLS-1$
	public static final ContentType RSS = new ContentType("application/rss+xml"); //$NON-NLS-1$
	public static final ContentType RDF = new ContentType("application/rdf+xml"); //$NON-NLS-1$
	public static final ContentType XHTML = new ContentType("application/xhtml+xml"); //$NON-NLS-1$
	public static final ContentType XML = new ContentType("text/xml"); //$NON-NLS-1$
	public static final ContentType XML_APP = new ContentType("application/xml"); //$NON-NLS-1$
	public static final ContentType TEXT_PLAIN = new ContentType("text/plain"); //$NON-NLS-1$
	public static final ContentType CSS = new ContentType("text/css"); //$NON-NLS-1$
	public static final ContentType FORM_URLENCODED = new ContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$
	public static final ContentType MULTIPART_FORMDATA = new ContentType("multipart/form-data"); //$NON-NLS-1$
	
	public static final ContentType OSLC_CHANGE_REQUEST_XML = new ContentType("application/x-oslc-cm-change-request+xml"); //$NON-NLS-1$
	
	/**
	 * Both hyphenated and unhyphenated spellings of the change request types are defined, so
	 * requests using either can be recognised.
	 */
	public static final ContentType OSLC_CHANGE_REQUEST_XML2 = new ContentType("application/x-oslc-cm-changerequest+xml"); //$NON-NLS-1$
	public static final ContentType OSLC_CHANGE_REQUEST_JSON   = new ContentType("application/x-oslc-cm-change-request+json"); //$NON-NLS-1$
	public static final ContentType OSLC_CHANGE_REQUEST_JSON2  = new ContentType("application/x-oslc-cm-changerequest+json"); //$NON-NLS-1$
	
	public static final ContentType OSLC_SERVICE_CATALOG_XML = new ContentType("application/x-oslc-disc-service-provider-catalog+xml"); //$NON-NLS-1$
	public static final ContentType OSLC_SERVICE_XML = new ContentType("application/x-oslc-cm-service-description+xml"); //$NON-NLS-1$
	
	public static final ContentType COMPACT_RENDERING = new ContentType("application/x-jazz-compact-rendering"); //$NON-NLS-1$

	/**
	 * Bare MIME types with no parameters, so getMimeType returns the same string as getValue for
	 * each of these constants.
	 */
	public static final ContentType UNKNOWN = new ContentType("application/unknown"); //$NON-NLS-1$
    public static final ContentType OCTET_STREAM = new ContentType("application/octet-stream"); //$NON-NLS-1$
  
    private final String fContentType;
	private final String fMimeType;
    private final String fSelector;
	
	public ContentType(String contentType)
	{
		this(contentType, null);
	}
	
	public ContentType(String contentType, String selector)
	{
		// Fails fast on null so every later use of fContentType and fMimeType can skip null
		// checks.
		Assert.isNotNull(contentType);
		fContentType = contentType;
		
		// Parameters after the first semicolon are dropped: "text/html; charset=utf-8" gives the
		// MIME type "text/html".
		final int delimiter = contentType.indexOf(';');
		String mimeType = delimiter == -1 ? contentType : contentType.substring(0, delimiter);
		fMimeType = mimeType.trim();
		// A null selector is stored as empty, so ContentType("x") equals ContentType("x", null)
		// and hashCode never meets null.
		fSelector = selector == null ? "" : selector; //$NON-NLS-1$
	}

	/**
	 * Returns the mime type without any parameters. For example, the mime type of "text/html; charset=utf-8" is "text/html".
	 * 
	 * @return the mime type without any parameters, never null
	 */
	public String getMimeType() {
		return fMimeType;
	}
	
	/**
	 * Returns the value used to create this content type.
	 * 
	 * @return the content type specifier, never null
	 */
	public String getValue() {
		return fContentType;
	}
	
	public String toString()
	{
		return fContentType;
	}

	/**
	 * Uses the full value, parameters included, plus the selector, matching equals; "text/html"
	 * and "text/html; charset=utf-8" are therefore unequal.
	 */
	public int hashCode() {
		return fContentType.hashCode() ^ fSelector.hashCode();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match keeps equality symmetric if a subclass is ever compared with this
		// class.
		if (getClass() != obj.getClass())
			return false;
		final ContentType other = (ContentType) obj;
		return fContentType.equals(other.fContentType) && fSelector.equals(other.fSelector);
	}
	
	/**
	 * Determines whether the MIME type is the same as the mime type of the given content type.
	 * 
	 * @param other the content type to test, cannot be null
	 * @return true if the MIME types are the same, otherwise false
	 */
	public boolean sameMimeType(ContentType other) {
		// Compares only the part before any parameters, case-sensitively, and ignores the
		// selector.
		return fMimeType.equals(other.fMimeType);
	}
	
	/**
	 * Determines whether the MIME type is the same as the mime type of the given string.
	 * 
	 * @param other the mime type string to test
	 * @return true if the MIME types are the same, otherwise false
	 */
	public boolean sameMimeType(String other) {
		return fMimeType.equals(other);
	}
	
	public String getSelector() {
		return fSelector;
	}
}
