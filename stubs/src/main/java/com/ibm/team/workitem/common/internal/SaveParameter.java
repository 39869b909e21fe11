// Stand-in for the host platform's SaveParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import java.util.List;
import com.ibm.team.workitem.common.model.IAttachment;

public class SaveParameter {

	public List<IAttachment> getAttachments() {
		return null;
	}

	public Object getDeletedAttachments() {
		return null;
	}
}
