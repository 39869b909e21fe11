// Stand-in for the host platform's VariableDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;


public class VariableDTO {

	private Object fName;
	private Object fArguments;
	private Object fId;
	private Object fLabel;


	public void setName(Object arg0) {
		this.fName = arg0;
	}

	public Object getName() {
		return fName;
	}

	public void setArguments(Object arg0) {
		this.fArguments = arg0;
	}

	public Object getArguments() {
		return fArguments;
	}

	public void setId(Object arg0) {
		this.fId = arg0;
	}

	public Object getId() {
		return fId;
	}

	public void setLabel(Object arg0) {
		this.fLabel = arg0;
	}

	public Object getLabel() {
		return fLabel;
	}
}
