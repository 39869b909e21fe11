// Stand-in for the host platform's ChangeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import java.sql.Timestamp;

public abstract class ChangeDTO {

	public void setModifiedDate(Timestamp arg0) {
		}
}
