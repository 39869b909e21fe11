/*
 * Term built with the NotEqual operator kind for a property and value.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Ne extends Term {
	public Ne(String term, String value) {
		super(term, OperatorKind.NotEqual, value);
	}
}
