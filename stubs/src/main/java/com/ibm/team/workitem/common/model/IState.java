// Stand-in for the host platform's work item model: a workflow state.
package com.ibm.team.workitem.common.model;

public interface IState {
}
