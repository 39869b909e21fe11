// Stand-in for the host platform's ChangeLogDTO: one entry of a work item's history (who, when, the changes as HTML).
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IContributorHandle;
import java.sql.Timestamp;
import java.util.Date;

public class ChangeLogDTO {

	private IContributorHandle fModifiedBy;
	private Timestamp fModifiedDate;
	private String fHtmlContent;

	public Date getModifiedDate() {
		return fModifiedDate;
	}

	public void setModifiedBy(IContributorHandle arg0) {
		fModifiedBy = arg0;
		}

	public void setModifiedDate(Timestamp arg0) {
		fModifiedDate = arg0;
		}

	public void setHtmlContent(String arg0) {
		fHtmlContent = arg0;
		}

	public IContributorHandle getModifiedBy() {
		return fModifiedBy;
	}

	public String getHtmlContent() {
		return fHtmlContent;
	}
}
