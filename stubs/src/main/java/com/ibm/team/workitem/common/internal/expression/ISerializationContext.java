// Stand-in for the host platform's ISerializationContext: maps the attribute ids, types and values of a stored query expression while it is read.
package com.ibm.team.workitem.common.internal.expression;

public interface ISerializationContext {

	/** Where an attribute id is read: in the expression itself, or in the columns and sort criteria. */
	enum AttributeContext {
		EXPRESSION, COLUMN, SORT
	}

	String getAttribute(String attributeIdentifier, AttributeContext context);

	String getAttributeType(String attributeIdentifier, String typeIdentifier);

	String getValue(String attributeIdentifier, String typeIdentifier, String value) throws com.ibm.team.workitem.common.expression.SerializationException;

	Object getOrigin();
}
