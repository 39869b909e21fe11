// Stand-in for the host platform's Attachment: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import java.sql.Timestamp;
import com.ibm.team.repository.common.IContributorHandle;

public abstract class Attachment {

	public Object setCreationDate(Timestamp arg0) {
		return null;
	}

	public Object setId(int arg0) {
		return null;
	}

	public Object setCreator(IContributorHandle arg0) {
		return null;
	}
}
