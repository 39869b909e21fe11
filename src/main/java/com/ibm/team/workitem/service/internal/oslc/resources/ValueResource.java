/*
 * Pairs a resource context and type, passed to the Resource base, with one arbitrary value fixed
 * at construction and returned unchanged by getValue.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.workitem.service.internal.oslc.IValueResource;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class ValueResource extends Resource implements IValueResource {

	private final Object fValue;
	
	public ValueResource(ResourceContext context, String type, Object value) {
		super(context, type);
		fValue = value;
	}

	public Object getValue() {
		return fValue;
	}

}
