package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * Constants relating to OSLC access.
 */
@SuppressWarnings("nls")
public class OSLCConstants {
	/**
	 * In OSLC-CM, this is the first URL which is fetched to "bootstrap" OSLC-CM;
	 * in other words, once this is found, one can find the OSLC-CM services on
	 * this server.
	 */	
	public final static String ROOT_SERVICES = "rootservices";
	public final static String OSLC_CM_PREFIX = "oslc_cm";
	/**
	 * Parameter names are built from the prefix, e.g. OSLC_QUERY_PARAMETER is "oslc_cm.query".
	 */
	public final static String OSLC_CM_PARAMETER_PREFIX = OSLC_CM_PREFIX + ".";
	public final static String OSLC_QUERY_PARAMETER = OSLC_CM_PARAMETER_PREFIX + "query";
	public final static String CATEGORIES = "categories";
	public final static String OSLC_CHANGE_REQUEST_XML_CONTENT_TYPE = "application/x-oslc-cm-change-request+xml";
	/**
	 * The (restricted) queries supported are tokens of the value of the OSLC_QUERY_PARAMETER parameter; they consist of field names
	 * separated by " and ".
	 */
	public final static String AND_OPERATOR = " and ";
}
