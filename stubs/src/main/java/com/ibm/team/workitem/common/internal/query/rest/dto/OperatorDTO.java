// Stand-in for the host platform's OperatorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class OperatorDTO {

	public void setId(String arg0) {
		}

	public void setArity(int arg0) {
		}

	public void setLabel(String arg0) {
		}

	public boolean isUnary() {
		return false;
	}
}
