// Stand-in for the host platform's PresentationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class PresentationDTO {

	public void setWidgetClass(String arg0) {
		}

	public void setAttribute(AttributeDTO arg0) {
		}
}
