/*
 * Outcome of a request: status code, location URI and an error resource.
 */
package com.ibm.team.workitem.service.internal.oslc;

import java.net.URI;

public interface IResponseResource {

	public int getStatus();
	
	public URI getLocation();
	
	public IErrorResource getError();
	
}
