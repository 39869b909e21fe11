// Stand-in for the host platform's QueryableLinkAttribute: a queryable attribute that stands for the links of one end point of a link type.
package com.ibm.team.workitem.common.internal.expression;

public abstract class QueryableLinkAttribute implements com.ibm.team.workitem.common.expression.IQueryableAttribute {

	public abstract com.ibm.team.links.common.registry.IEndPointDescriptor getEndPointDescriptor();

	/** The attribute of the linked item that the link attribute compares. */
	public abstract com.ibm.team.workitem.common.expression.IQueryableAttribute getReferenceQueryableAttribute();
}
