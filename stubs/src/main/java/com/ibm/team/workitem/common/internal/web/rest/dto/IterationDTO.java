// Stand-in for the host platform's IterationDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class IterationDTO {

	public void setCurrent(boolean arg0) {
		}

	public void setStartDate(Object arg0) {
		}

	public void setEndDate(Object arg0) {
		}

	public void setInScope(boolean arg0) {
		}

	public void setArguments(String arg0) {
		}

	public void setId(Object arg0) {
		}

	public void setLabel(String arg0) {
		}

	public void setIconUrl(IProgressMonitor arg0) {
		}

	public void setItemType(String arg0) {
		}

	public void setIsNullValue(boolean arg0) {
		}
}
