// Stand-in for the host platform's VariableDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;


public abstract class VariableDTO {

	public void setName(Object arg0) {
		}

	public void setArguments(Object arg0) {
		}

	public void setId(Object arg0) {
		}

	public void setLabel(Object arg0) {
		}
}
