// Stand-in for the host platform's UIItemDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

import com.ibm.team.process.common.IIteration;

public abstract class UIItemDTO {

	public void setIconUrl(String arg0) {
		}

	public Object setLabel(String arg0) {
		return null;
	}

	public void setId(String arg0) {
		}

	public void setIsArchived(boolean arg0) {
		}

	public void setStateId(String arg0) {
		}

	public boolean isIsNullValue() {
		return false;
	}

	public String getLabel() {
		return null;
	}

	public IIteration getId() {
		return null;
	}

	public void setItemType(String arg0) {
		}

	public void setArguments(String arg0) {
		}

	public void setIsNullValue(boolean arg0) {
		}

	public void setValidationRegex(Object arg0) {
		}

	public void setName(Object arg0) {
		}
}
