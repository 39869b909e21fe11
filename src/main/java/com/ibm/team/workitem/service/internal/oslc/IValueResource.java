/*
 * Resource that wraps a single plain value.
 */
package com.ibm.team.workitem.service.internal.oslc;

public interface IValueResource extends IResource {

	public Object getValue();

}
