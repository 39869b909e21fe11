package com.ibm.team.workitem.service.internal.oslc;

/**
 * CALM specific XML elements and attributes
 */
public class CALMIdentifiers {
 
	/**
	 * Same literal as the Atom id constant; which one applies depends on the namespace the caller
	 * writes it under.
	 */
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String FILTER = "filter"; //$NON-NLS-1$
	
}
