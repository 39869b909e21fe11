/*
 * Term built with the GreaterThanOrEqual operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Gte extends Term {
	public Gte(String name, String val) {
		super(name, OperatorKind.GreaterThanOrEqual, val);
	}
}
