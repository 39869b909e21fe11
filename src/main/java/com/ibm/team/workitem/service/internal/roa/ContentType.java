/*
 * Value object for a media type string plus an optional variant label, so that two representations
 * of one MIME type can be told apart. The constructor splits off the bare MIME type before any ';'
 * parameters. Equality and hashing use the full string and the variant. sameMimeType compares only
 * the bare MIME type. The shared constants cover the types the registry and handlers use.
 */
package com.ibm.team.workitem.service.internal.roa;

import org.eclipse.core.runtime.Assert;

public class ContentType {

	public static final ContentType HTML = new ContentType("text/html"); //$NON-NLS-1$
	
	public static final ContentType HOVER_HTML = new ContentType("text/html", "hover"); //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final ContentType JSON = new ContentType("text/json"); //$NON-NLS-1$
	
	public static final ContentType ATOM = new ContentType("application/atom+xml"); //$NON-NLS-1$
	
	public static final ContentType RSS = new ContentType("application/rss+xml"); //$NON-NLS-1$
	
	public static final ContentType RDF = new ContentType("application/rdf+xml"); //$NON-NLS-1$
	
	public static final ContentType XHTML = new ContentType("application/xhtml+xml"); //$NON-NLS-1$
	
	public static final ContentType XML = new ContentType("text/xml"); //$NON-NLS-1$
	
	public static final ContentType TEXT_PLAIN = new ContentType("text/plain"); //$NON-NLS-1$
	
	public static final ContentType CSS = new ContentType("text/css"); //$NON-NLS-1$
	
	public static final ContentType FORM_URLENCODED = new ContentType("application/x-www-form-urlencoded"); //$NON-NLS-1$

	public static final ContentType MULTIPART_FORMDATA = new ContentType("multipart/form-data"); //$NON-NLS-1$

	public static final ContentType UNKNOWN = new ContentType("application/unknown"); //$NON-NLS-1$
	
	public static final ContentType OCTET_STREAM = new ContentType ("application/octet-stream"); //$NON-NLS-1$
	
	private final String fContentType;
	
	private final String fMimeType;
	
	private final String fVariant;
	
	/**
	 * Uses an empty variant, so the plain constants differ from HOVER_HTML only by its "hover"
	 * variant.
	 */
	public ContentType(final String contentType) {
		this(contentType, ""); //$NON-NLS-1$
	}
	
	public ContentType(final String contentType, final String variant) {
		Assert.isNotNull(contentType);
		Assert.isNotNull(variant);
		fContentType = contentType;
		// Everything before the first ';' becomes the MIME type, trimmed: "text/html;
		// charset=UTF-8" gives "text/html". With no ';' the whole string is trimmed.
		final int i = contentType.indexOf(';');
		fMimeType = (i == -1 ? contentType : contentType.substring(0, i)).trim();
		fVariant = variant;
	}
	
	public String getMimeType() {
		return fMimeType;
	}
	
	public String getValue() {
		return fContentType;
	}
	
	public String toString() {
		return fContentType;
	}
	
    /**
     * XOR of the same two fields that equals compares, which keeps hashCode consistent with
     * equals.
     */
    public int hashCode() {
        return fContentType.hashCode() ^ fVariant.hashCode();
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        final ContentType other = (ContentType) object;
        // Parameters after ';' count here, so "text/html" and "text/html;charset=UTF-8" are
        // unequal even though their MIME types match.
        if (!fContentType.equals(other.fContentType)
                || !fVariant.equals(other.fVariant))
            return false;
        return true;
    }
	
	/**
	 * Ignores the variant and any ';' parameters, so HOVER_HTML.sameMimeType(HTML) is true
	 * although the two are not equal.
	 */
	public boolean sameMimeType(final ContentType otherType) {
		return fMimeType.equals(otherType.fMimeType);
	}

	public boolean sameMimeType(final String mimeType) {
		return fMimeType.equals(mimeType);
	}
	
}
