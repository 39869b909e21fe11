// Stand-in for the host platform's RDFIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.oslc;

import com.ibm.team.calm.foundation.common.Property;

public abstract class RDFIdentifiers {
	private static final String NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	public static final Property RESOURCE = new Property(NS, "resource"); //$NON-NLS-1$
	public static final Property ID = new Property(NS, "ID"); //$NON-NLS-1$
	public static final Property TYPE = new Property(NS, "type"); //$NON-NLS-1$

	public static final Property ABOUT = new Property(NS, "about"); //$NON-NLS-1$

	public static final Property RDF = new Property(NS, "RDF"); //$NON-NLS-1$

	public static final Property NIL = new Property(NS, "nil"); //$NON-NLS-1$

	public static final Property PARSE_TYPE = new Property(NS, "parseType"); //$NON-NLS-1$

	public static final Property CLASS = new Property("http://www.w3.org/2000/01/rdf-schema#", "Class"); //$NON-NLS-1$ //$NON-NLS-2$

	public static final Property MEMBER = new Property("http://www.w3.org/2000/01/rdf-schema#", "member"); //$NON-NLS-1$ //$NON-NLS-2$
}
