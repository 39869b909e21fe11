package com.ibm.team.workitem.service.internal.oslc.query;

/**
 * Same set of operators as ISimplePredicate.Operator, under different names.
 */
public enum OperatorKind {
	Equal,
	NotEqual,
	LessThan,
	LessThanOrEqual,
	GreaterThan,
	GreaterThanOrEqual,
	In,
}
