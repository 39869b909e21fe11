// Stand-in for the host platform's SortCriteriaDTO: a sort key of a query (attribute and direction).
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class SortCriteriaDTO {

	private String fAttributeId;
	private boolean fIsAscending;

	public String getAttributeId() {
		return fAttributeId;
	}

	public void setAttributeId(String attributeId) {
		fAttributeId = attributeId;
	}

	public boolean isIsAscending() {
		return fIsAscending;
	}

	public void setIsAscending(boolean isAscending) {
		fIsAscending = isAscending;
	}
}
