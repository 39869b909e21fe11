// Stand-in for the host platform's AttachmentDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class AttachmentDTO {

	public void setItemId(String arg0) {
		}

	public void setId(int arg0) {
		}

	public void setName(String arg0) {
		}

	public void setContentType(String arg0) {
		}

	public void setContentLength(long arg0) {
		}

	public void setCreationDate(Object arg0) {
		}
}
