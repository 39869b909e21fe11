// Stand-in for the host platform's QueryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class QueryDTO {

	public void setName(String arg0) {
		}

	public void setDescription(String arg0) {
		}

	public void setItemId(String arg0) {
		}

	public void setIsEditable(boolean arg0) {
		}

	public void setProjectAreaItemId(String arg0) {
		}

	public void setCsvExportLink(String arg0) {
		}

	public void setHtmlExportLink(String arg0) {
		}
}
