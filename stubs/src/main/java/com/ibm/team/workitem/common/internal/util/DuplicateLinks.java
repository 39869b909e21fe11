// Stand-in for the host platform's DuplicateLinks: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.List;

public class DuplicateLinks {

	public void handleNotifySave(ISaveOperationParameter arg0) {
		}

	public List<IWorkItemHandle> computeAffectedWorkItems(ISaveParameter arg0) {
		return new java.util.ArrayList<IWorkItemHandle>();
	}
}
