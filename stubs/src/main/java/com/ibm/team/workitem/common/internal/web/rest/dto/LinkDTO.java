// Stand-in for the host platform's LinkDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class LinkDTO {

	public void setComment(String arg0) {
		}

	public void setItemId(String arg0) {
		}

	public void setUrl(String arg0) {
		}

	public void setWeburi(String arg0) {
		}

	public String getUrl() {
		return null;
	}

	public void setTarget(AttachmentDTO arg0) {
		}
}
