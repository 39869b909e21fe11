package com.ibm.team.workitem.service.internal.oslc;

/**
 * ATOM elements and attributes
 */
public class ATOMIdentifiers {

	// Elements
	public static final String FEED = "feed"; //$NON-NLS-1$
	/**
	 * These are local names only; the namespace they belong to is supplied by whoever writes the
	 * element.
	 */
	public static final String TITLE = "title"; //$NON-NLS-1$
	public static final String LINK = "link"; //$NON-NLS-1$
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String ENTRY = "entry"; //$NON-NLS-1$
	public static final String AUTHOR = "author"; //$NON-NLS-1$
	public static final String UPDATED = "updated"; //$NON-NLS-1$
	public static final String SUMMARY = "summary"; //$NON-NLS-1$
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String EMAIL = "email"; //$NON-NLS-1$
	public static final String CONTENT = "content"; //$NON-NLS-1$
	
	// Attributes
	public static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	/**
	 * Values of the type attribute, telling readers whether the text or summary content holds
	 * plain text or markup to render.
	 */
	public static final String ATTR_TYPE_TEXT = "text"; //$NON-NLS-1$
	public static final String ATTR_TYPE_HTML = "html"; //$NON-NLS-1$
	public static final String ATTR_REL = "rel"; //$NON-NLS-1$
	public static final String ATTR_HREF = "href"; //$NON-NLS-1$
	public static final String ATTR_SRC = "src"; //$NON-NLS-1$
	
	// rel Attribute Values
	public static final String REL_SELF = "self"; //$NON-NLS-1$
	public static final String REL_ALTERNATE = "alternate"; //$NON-NLS-1$
	public static final String REL_FIRST = "first"; //$NON-NLS-1$
	public static final String REL_NEXT = "next"; //$NON-NLS-1$
	public static final String REL_PREV = "previous"; //$NON-NLS-1$
	public static final String REL_LAST = "last"; //$NON-NLS-1$
	public static final String REL_SEARCH = "search"; //$NON-NLS-1$
	public static final String REL_VIA = "via"; //$NON-NLS-1$

	// OpenSearch related attributes
	public static final String OPENSEARCH_TOTAL = "totalResults"; //$NON-NLS-1$
	public static final String OPENSEARCH_ITEMS_PER_PAGE = "itemsPerPage"; //$NON-NLS-1$
	public static final String OPENSEARCH_START_INDEX = "startIndex"; //$NON-NLS-1$
}
