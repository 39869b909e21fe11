// Stand-in for the host platform's OperatorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class OperatorDTO {

	private String fId;
	private int fArity;
	private String fLabel;
	private boolean fUnary;


	public void setId(String arg0) {
		this.fId = arg0;
	}

	public String getId() {
		return fId;
	}

	public void setArity(int arg0) {
		this.fArity = arg0;
	}

	public int getArity() {
		return fArity;
	}

	public void setLabel(String arg0) {
		this.fLabel = arg0;
	}

	public String getLabel() {
		return fLabel;
	}

	public boolean isUnary() {
		return fUnary;
	}
}
