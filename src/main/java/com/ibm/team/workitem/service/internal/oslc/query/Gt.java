/*
 * Term built with the GreaterThan operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Gt extends Term {

	public Gt(String name, String val) {
		super(name, OperatorKind.GreaterThan, val);
	}

}
