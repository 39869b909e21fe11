/*
 * String pieces for building URL query strings, plus one parameter name.
 */
package com.ibm.team.workitem.service.internal.importer.util;

public class URLConstants {

	public static final String PARAM_EQUALS = "="; //$NON-NLS-1$
	
	public static final String PARAM_SEPARATOR = "&"; //$NON-NLS-1$
	
	public static final String CONTENT_TYPE = "ContentType"; //$NON-NLS-1$
}
