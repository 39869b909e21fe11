/*
 * Holds RDF attribute local names; ID is upper case, unlike the other two.
 */
package com.ibm.team.workitem.service.internal.oslc;

public class RDFIdentifiers {

	public static final String ID = "ID"; //$NON-NLS-1$
	public static final String RESOURCE = "resource"; //$NON-NLS-1$
	public static final String ABOUT    = "about"; //$NON-NLS-1$
	
}
