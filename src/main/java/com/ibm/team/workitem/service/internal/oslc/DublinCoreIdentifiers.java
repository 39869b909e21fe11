/*
 * Holds Dublin Core term names as plain string constants, without any prefix or namespace URI, so
 * the caller has to supply the namespace when it writes one of these names.
 */
package com.ibm.team.workitem.service.internal.oslc;

public class DublinCoreIdentifiers {

	public static final String TITLE           = "title";           //$NON-NLS-1$
	public static final String IDENTIFIER      = "identifier";      //$NON-NLS-1$
	public static final String DESCRIPTION     = "description";     //$NON-NLS-1$
	public static final String TYPE            = "type";            //$NON-NLS-1$
	public static final String CONTRIBUTOR     = "contributor";     //$NON-NLS-1$
	public static final String CREATED         = "created";         //$NON-NLS-1$
	public static final String CREATOR         = "creator";         //$NON-NLS-1$
	public static final String MODIFIED        = "modified";        //$NON-NLS-1$
	
}
