// Stand-in for the host platform's WorkItemSummaryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;

public abstract class WorkItemSummaryDTO {

	public void setLocationUri(String arg0) {
		}

	public void setCreatorItemId(UUID arg0) {
		}

	public void setCreatorName(String arg0) {
		}

	public void setId(int arg0) {
		}

	public void setModified(Timestamp arg0) {
		}

	public void setOwnerItemId(UUID arg0) {
		}

	public void setOwnerName(String arg0) {
		}

	public void setPriorityName(String arg0) {
		}

	public void setPriorityValue(String arg0) {
		}

	public void setPriorityIconURL(String arg0) {
		}

	public void setSeverityName(String arg0) {
		}

	public void setSeverityValue(String arg0) {
		}

	public void setSeverityIconURL(String arg0) {
		}

	public void setResolution(Object arg0) {
		}

	public void setResolutionName(Object arg0) {
		}

	public void setResolutionIconURL(String arg0) {
		}

	public void setState(Object arg0) {
		}

	public void setStateName(Object arg0) {
		}

	public void setStateIconURL(String arg0) {
		}

	public void setSummary(String arg0) {
		}

	public void setTypeName(String arg0) {
		}

	public void setTypeIconURL(String arg0) {
		}

	public void setType2(String arg0) {
		}

	public void setWorkItemItemId(UUID arg0) {
		}

	public void setDescription(String arg0) {
		}

	public void setCategoryItemId(UUID arg0) {
		}

	public void setCategoryName(String arg0) {
		}

	public Object getTags() {
		return null;
	}
}
