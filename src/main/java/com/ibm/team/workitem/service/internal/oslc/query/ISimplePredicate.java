/*
 * One comparison from a where clause: a property path, an operator and its values. The parser
 * supplies a list of values for IN and a single value for every other operator.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.List;

public interface ISimplePredicate {
	
	static enum Operator {
		EQUALS,
		NOT_EQUALS,
		LTE,
		GTE,
		LESS,
		GREATER,
		IN,
	}
	
	public String getRootIdentifier();
	public List<String> getIdentifierPath();
	
	public Operator getOperator();
	public List<String> getValues();
}
