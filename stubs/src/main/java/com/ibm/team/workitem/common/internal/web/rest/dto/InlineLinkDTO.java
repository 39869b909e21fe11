// Stand-in for the host platform's InlineLinkDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class InlineLinkDTO {

	public void setOffset(int arg0) {
		}

	public void setLength(int arg0) {
		}

	public Object getUri() {
		return null;
	}

	public Object getWeburi() {
		return null;
	}
}
