// Stand-in for the host platform's work item query model: identifier, display name and type of a queryable attribute.
package com.ibm.team.workitem.common.internal.expression;

public class QueryableAttributeDescriptor {

	private final String fIdentifier;
	private final String fDisplayName;
	private final String fAttributeType;

	public QueryableAttributeDescriptor(String identifier, String displayName, String attributeType) {
		fIdentifier = identifier;
		fDisplayName = displayName;
		fAttributeType = attributeType;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public String getAttributeType() {
		return fAttributeType;
	}
}
