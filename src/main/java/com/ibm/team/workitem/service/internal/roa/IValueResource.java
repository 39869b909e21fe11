package com.ibm.team.workitem.service.internal.roa;

/**
 * A leaf resource that wraps one plain value.
 */
public interface IValueResource extends IResource {

	public Object getValue();

}
