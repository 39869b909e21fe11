/*
 * Resource standing for a failure, carrying the exception behind it.
 */
package com.ibm.team.workitem.service.internal.roa;

public interface IErrorResource extends IResource {
	
	public Exception getException();
	
}
