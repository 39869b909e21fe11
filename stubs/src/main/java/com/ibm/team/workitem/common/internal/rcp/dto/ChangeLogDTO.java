// Stand-in for the host platform's ChangeLogDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IContributorHandle;
import java.sql.Timestamp;
import java.util.Date;

public class ChangeLogDTO {

	public Date getModifiedDate() {
		return null;
	}

	public void setModifiedBy(IContributorHandle arg0) {
		}

	public void setModifiedDate(Timestamp arg0) {
		}

	public void setHtmlContent(String arg0) {
		}

	public IContributorHandle getModifiedBy() {
		return null;
	}

	public String getHtmlContent() {
		return null;
	}
}
