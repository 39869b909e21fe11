// Stand-in for the host platform's OperationReportDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class OperationReportDTO {

	public void setSeverity(int arg0) {
		}

	public void setQuery(EditableQueryDTO arg0) {
		}

	public void setOperationName(String arg0) {
		}

	public void setMessage(String arg0) {
		}
}
