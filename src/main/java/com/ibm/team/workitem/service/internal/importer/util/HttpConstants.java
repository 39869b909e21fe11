/*
 * Named HTTP status codes to compare against response codes.
 */
package com.ibm.team.workitem.service.internal.importer.util;

public class HttpConstants {

	// Response constants
	public static final int RESPONSE_OK = 200;
	
	public static final int RESPONSE_CREATED = 201;
	
}
