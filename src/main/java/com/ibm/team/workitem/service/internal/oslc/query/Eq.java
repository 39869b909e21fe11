/*
 * Term built with the Equal operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Eq extends Term {

	public Eq(String name, String val) {
		super(name, OperatorKind.Equal, val);
	}

}
