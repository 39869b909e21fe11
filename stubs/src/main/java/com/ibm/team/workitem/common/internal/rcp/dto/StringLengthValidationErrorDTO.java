// Stand-in for the host platform's StringLengthValidationErrorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

public class StringLengthValidationErrorDTO {

	public void setProperty(String arg0) {
		}

	public void setCurrentSize(Object arg0) {
		}

	public void setMaxSize(Object arg0) {
		}
}
