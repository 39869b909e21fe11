// Stand-in for the host platform's WorkflowUtil: workflow checks on a work item (whether its state belongs to a workflow).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public abstract class WorkflowUtil {

	/** Whether the work item's state is one of the states of that workflow (the action is not checked). */
	public static boolean validState(IWorkflowInfo arg0, IWorkItem arg1, String arg2) {
		if (arg0 == null || arg1.getState2() == null)
			return false;
		return java.util.Arrays.asList(arg0.getAllStateIds()).contains(arg1.getState2());
	}
}
