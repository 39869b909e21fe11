// Stand-in for the host platform's AbstractSerializationContext: a serialization context that keeps ids, types and values unchanged.
package com.ibm.team.workitem.common.internal.expression;

public abstract class AbstractSerializationContext implements ISerializationContext {

	/** The ids, types and values stay as they are unless a subclass maps them. */
	public String getAttribute(String attributeIdentifier, AttributeContext context) {
		return attributeIdentifier;
	}

	public String getAttributeType(String attributeIdentifier, String typeIdentifier) {
		return typeIdentifier;
	}

	public String getValue(String attributeIdentifier, String typeIdentifier, String value) throws com.ibm.team.workitem.common.expression.SerializationException {
		return value;
	}

	protected abstract String getQueryType();
}
