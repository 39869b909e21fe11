// Stand-in for the host platform's ResultRowDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class ResultRowDTO {

	public void setItemId(String arg0) {
		}

	public void setStateId(String arg0) {
		}

	public void setId(String arg0) {
		}

	public void setStateGroup(int arg0) {
		}

	public void setLocationUri(String arg0) {
		}

	public Object getLabels() {
		return null;
	}

	public Object getIconUrls() {
		return null;
	}

	public Object getInfo() {
		return null;
	}
}
