/*
 * Term built with the Equal operator kind, the same as Eq.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

public class Eqw extends Term {
	public Eqw(String term, String value) {
		super(term, OperatorKind.Equal, value);
	}
}
