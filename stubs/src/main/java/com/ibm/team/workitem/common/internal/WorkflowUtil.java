// Stand-in for the host platform's WorkflowUtil: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public abstract class WorkflowUtil {

	public static boolean validState(IWorkflowInfo arg0, IWorkItem arg1, String arg2) {
		return false;
	}
}
