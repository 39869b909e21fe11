// Stand-in for the host platform's TermDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class TermDTO {

	public Object getTermExpressions() {
		return null;
	}

	public Object getAttributeExpressions() {
		return null;
	}
}
