// Stand-in for the host platform's GroupCountDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class GroupCountDTO {

	private int fCount;

	public int getCount() {
		return fCount;
	}

	public void setCount(int arg0) {
		this.fCount = arg0;
	}

	private UIItemDTO fValue;

	public UIItemDTO getValue() {
		return fValue;
	}

	public void setValue(UIItemDTO arg0) {
		this.fValue = arg0;
	}
}
