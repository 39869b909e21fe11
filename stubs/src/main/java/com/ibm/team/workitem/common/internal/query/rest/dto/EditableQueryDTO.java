// Stand-in for the host platform's EditableQueryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class EditableQueryDTO {

	public void setName(String arg0) {
		}

	public void setDescription(String arg0) {
		}

	public void setItemId(String arg0) {
		}

	public void setProjectAreaItemId(String arg0) {
		}

	public void setStateId(Object arg0) {
		}

	public void setCreator(UIItemDTO arg0) {
		}

	public void setExpression(TermDTO arg0) {
		}

	public Object getTeamAreaAssociations() {
		return null;
	}

	public Object getUserAssociations() {
		return null;
	}

	public Object getColumns() {
		return null;
	}

	public Object getSorting() {
		return null;
	}

	public void setCsvExportLink(String arg0) {
		}

	public void setHtmlExportLink(String arg0) {
		}
}
