/*
 * Term built with the LessThan operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Lt extends Term {

	public Lt(String name, String val) {
		super(name, OperatorKind.LessThan, val);
	}

}
