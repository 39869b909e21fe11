/*
 * Holds the bare local names of elements found in OSLC-CM DOM documents; the parsers pair them
 * with a namespace URI when calling getElementsByTagNameNS.
 */
package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Constants used in creating and processing the DOM documents from
 * OSLC access, etc.
 */
public class Identifiers {
	public final static String CM_SERVICE_PROVIDERS = "cmServiceProviders";
	public final static String COLLECTION = "Collection";
	public final static String TOTAL_COUNT = "totalCount";
	/**
	 * These are local names only, so they must not carry a namespace prefix.
	 */
	public final static String CATEGORY = "Category";
	public final static String HIERARCHICAL_NAME = "hierarchicalName";
	public final static String USER = "User";
	public final static String USER_ID = "userId";
	public final static String EMAIL_ADDRESS = "emailAddress";
	public final static String ATTRIBUTE = "Attribute";
	public final static String QNAME = "qName";
	public final static String TYPE = "type";
	public final static String ERROR = "error";
	public final static String MESSAGE = "message";
}
