// Stand-in for the host platform's SortCriteria: one sort key of a query, an attribute and its direction.
package com.ibm.team.workitem.common.expression;

public class SortCriteria {

	private final String fAttributeIdentifier;
	private final boolean fAscending;

	public SortCriteria(String attributeIdentifier, boolean ascending) {
		fAttributeIdentifier = attributeIdentifier;
		fAscending = ascending;
	}

	public String getAttributeIdentifier() {
		return fAttributeIdentifier;
	}

	public boolean isAscending() {
		return fAscending;
	}
}
