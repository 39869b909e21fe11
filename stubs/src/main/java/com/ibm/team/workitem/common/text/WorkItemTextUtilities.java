// Stand-in for the host platform's WorkItemTextUtilities: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.text;

import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class WorkItemTextUtilities {

	public Object getWorkItemId(IWorkItem arg0) {
		return null;
	}

	public Object getWorkItemText(IWorkItem arg0) {
		return null;
	}
}
