// Stand-in for the host platform's IWorkflowAction: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.workflow;

public interface IWorkflowAction {
}
