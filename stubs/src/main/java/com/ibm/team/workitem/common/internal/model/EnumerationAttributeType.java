// Stand-in for the host platform's EnumerationAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class EnumerationAttributeType extends com.ibm.team.workitem.common.model.AttributeType {

	/** The type of the literals of the enumeration. */
	public Class<com.ibm.team.workitem.common.model.ILiteral> getEnumerationType() {
		return com.ibm.team.workitem.common.model.ILiteral.class;
	}
}
