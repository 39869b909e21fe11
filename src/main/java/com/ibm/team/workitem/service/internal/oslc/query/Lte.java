/*
 * Term built with the LessThanOrEqual operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Lte extends Term {
	public Lte(String name, String val) {
		super(name, OperatorKind.LessThanOrEqual, val);
	}
}
