/*
 * Holds an HTTP status and a location for a response without a body. The only way to create one is
 * the factory, which gives a 302 redirect to the given URI.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IResponseResource;

import java.net.URI;

public class ResponseResource implements IResponseResource {
	private final int fStatus;
	private URI fLocation;
	
	private ResponseResource(int status, URI location) {
		fStatus = status;
		fLocation = location;
	}
	
	public int getStatus() {
		return fStatus;
	}

	public URI getLocation() {
		return fLocation;
	}

	public IErrorResource getError() {
		// Always null, as these responses carry no error.
		return null;
	}
	
	public static final ResponseResource getRedirectionResponse(URI redirectionUrl){
		// 302 is the HTTP Found status, so the client is sent to redirectionUrl.
		return new ResponseResource(302, redirectionUrl);
	}

}
