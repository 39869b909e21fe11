// Stand-in for the host platform's work item query model: an attribute that queries may compare.
package com.ibm.team.workitem.common.expression;

public interface IQueryableAttribute {

	String getIdentifier();

	/** The attribute with this identifier under this one, such as a field of a structured value. */
	IQueryableAttribute getChildAttribute(String identifier);
}
