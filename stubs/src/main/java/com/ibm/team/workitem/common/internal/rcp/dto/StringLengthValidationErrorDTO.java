// Stand-in for the host platform's StringLengthValidationErrorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

public class StringLengthValidationErrorDTO {

	public void setProperty(String arg0) {
		fProperty = arg0;
	}

	private String fProperty;

	public String getProperty() {
		return fProperty;
	}

	public void setCurrentSize(Object arg0) {
		fCurrentSize = arg0;
	}

	private Object fCurrentSize;

	public Object getCurrentSize() {
		return fCurrentSize;
	}

	public void setMaxSize(Object arg0) {
		fMaxSize = arg0;
	}

	private Object fMaxSize;

	public Object getMaxSize() {
		return fMaxSize;
	}
}
