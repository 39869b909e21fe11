/*
 * Resource carrying a failure's exception and its status code.
 */
package com.ibm.team.workitem.service.internal.oslc;

public interface IErrorResource extends IResource {

	public Exception getException();
	
	public int getStatus();
	
}
