// Stand-in for the host platform's ResultSetDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class ResultSetDTO {

	public Object getRows() {
		return null;
	}

	public void setTotalCount(int arg0) {
		}

	public void setToken(String arg0) {
		}

	public Object getHeaders() {
		return null;
	}

	public void setEstimatedTotal(Object arg0) {
		}

	public void setLimit(Object arg0) {
		}

	public void setStartIndex(Object arg0) {
		}
}
