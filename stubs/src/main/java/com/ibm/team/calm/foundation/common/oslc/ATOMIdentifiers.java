// Stand-in for the host platform's ATOMIdentifiers: the ATOM and OpenSearch element names.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class ATOMIdentifiers {
	public static final String NAMESPACE_URI = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$
	public static final Property FEED = new Property(NAMESPACE_URI, "feed"); //$NON-NLS-1$
	public static final Property ENTRY = new Property(NAMESPACE_URI, "entry"); //$NON-NLS-1$
	public static final Property TITLE = new Property(NAMESPACE_URI, "title"); //$NON-NLS-1$
	public static final Property LINK = new Property(NAMESPACE_URI, "link"); //$NON-NLS-1$
	public static final Property ID = new Property(NAMESPACE_URI, "id"); //$NON-NLS-1$
	public static final Property AUTHOR = new Property(NAMESPACE_URI, "author"); //$NON-NLS-1$
	public static final Property UPDATED = new Property(NAMESPACE_URI, "updated"); //$NON-NLS-1$
	public static final Property SUMMARY = new Property(NAMESPACE_URI, "summary"); //$NON-NLS-1$
	public static final Property NAME = new Property(NAMESPACE_URI, "name"); //$NON-NLS-1$
	public static final Property EMAIL = new Property(NAMESPACE_URI, "email"); //$NON-NLS-1$
	public static final Property CONTENT = new Property(NAMESPACE_URI, "content"); //$NON-NLS-1$
	public static final Property OPENSEARCH_TOTAL = new Property("http://a9.com/-/spec/opensearch/1.1/", "totalResults"); //$NON-NLS-1$ //$NON-NLS-2$
}
