// Stand-in for the host platform's DublinCoreIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class DublinCoreIdentifiers {
	private static final String NS = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	public static final Property IDENTIFIER = new Property(NS, "identifier"); //$NON-NLS-1$
	public static final Property TITLE = new Property(NS, "title"); //$NON-NLS-1$
	public static final Property DESCRIPTION = new Property(NS, "description"); //$NON-NLS-1$
	public static final Property CREATOR = new Property(NS, "creator"); //$NON-NLS-1$
	public static final Property CONTRIBUTOR = new Property(NS, "contributor"); //$NON-NLS-1$
	public static final Property MODIFIED = new Property(NS, "modified"); //$NON-NLS-1$
	public static final Property PUBLISHER = new Property(NS, "publisher"); //$NON-NLS-1$
	public static final Property TYPE = new Property(NS, "type"); //$NON-NLS-1$
}
