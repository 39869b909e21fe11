// Stand-in for the host platform's IterationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the current and in-scope flags and the dates itself, and hands label, icon, item type,
 * arguments and null flag to the UIItemDTO setters.
 */
public class IterationDTO extends com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO {

	private boolean fCurrent;
	private Object fStartDate;
	private Object fEndDate;
	private boolean fInScope;
	private String fArguments;
	private Object fId;
	private String fLabel;
	private String fItemType;
	private boolean fIsNullValue;


	public void setCurrent(boolean arg0) {
		this.fCurrent = arg0;
	}

	public boolean isCurrent() {
		return fCurrent;
	}

	public void setStartDate(Object arg0) {
		this.fStartDate = arg0;
	}

	public Object getStartDate() {
		return fStartDate;
	}

	public void setEndDate(Object arg0) {
		this.fEndDate = arg0;
	}

	public Object getEndDate() {
		return fEndDate;
	}

	public void setInScope(boolean arg0) {
		this.fInScope = arg0;
	}

	public boolean isInScope() {
		return fInScope;
	}

	public void setArguments(String arg0) {
		super.setArguments(arg0);
	}

	public void setId(Object arg0) {
		this.fId = arg0;
	}

	public Object setLabel(String arg0) {
		return super.setLabel(arg0);
	}

	public void setIconUrl(String arg0) {
		super.setIconUrl(arg0);
	}

	public void setItemType(String arg0) {
		super.setItemType(arg0);
	}

	public void setIsNullValue(boolean arg0) {
		super.setIsNullValue(arg0);
	}
}
