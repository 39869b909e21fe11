// Stand-in for the host platform's ExceptionDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import org.eclipse.emf.ecore.EObject;

public class ExceptionDTO {

	public void setClazz(String arg0) {
		fClazz = arg0;
	}

	private String fClazz;

	public String getClazz() {
		return fClazz;
	}

	public void setMessage(String arg0) {
		fMessage = arg0;
	}

	private String fMessage;

	public String getMessage() {
		return fMessage;
	}

	public void setCause(ExceptionDTO arg0) {
		fCause = arg0;
	}

	private ExceptionDTO fCause;

	public ExceptionDTO getCause() {
		return fCause;
	}

	public void setData(Object data) {
		if (data instanceof EObject)
			setData((EObject) data);
	}

	public void setData(EObject arg0) {
		}
}
