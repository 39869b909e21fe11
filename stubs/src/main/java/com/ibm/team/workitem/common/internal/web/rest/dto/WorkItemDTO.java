// Stand-in for the host platform's WorkItemDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;


public abstract class WorkItemDTO {

	public void setItemId(String arg0) {
		}

	public void setStateId(Object arg0) {
		}

	public void setLocationUri(String arg0) {
		}

	public Object getAttributes() {
		return null;
	}

	public Object getLinkTypes() {
		return null;
	}

	public Object getApprovals() {
		return null;
	}

	public Object getChanges() {
		return null;
	}
}
