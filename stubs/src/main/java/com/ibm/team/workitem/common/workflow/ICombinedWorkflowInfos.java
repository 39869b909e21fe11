// Stand-in for the host platform's ICombinedWorkflowInfos: the workflows of all work item types of a project area taken together.
package com.ibm.team.workitem.common.workflow;

public interface ICombinedWorkflowInfos {

	/** The states of any of the workflows that are in one of the state groups (a mask: 1 open, 2 closed, 4 in progress). */
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState>[] getStateIds(int groups);

	/**
	 * Null for every state in this stub, unlike the platform, which names the states its workflows
	 * know.
	 */
	default String getStateName(com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState> state) {
		return null;
	}

	default java.net.URL getStateIconName(com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IState> state) {
		return null;
	}

	/** The resolution's name in the first workflow that has it. */
	default String getResolutionName(com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IResolution> resolution) {
		for (IWorkflowInfo info : getWorkflowInfos())
			if (info.getResolutionName(resolution) != null)
				return info.getResolutionName(resolution);
		return null;
	}

	default java.net.URL getResolutionIconName(com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IResolution> resolution) {
		return null;
	}

	default java.util.List<IWorkflowInfo> getWorkflowInfos() {
		return new java.util.ArrayList<IWorkflowInfo>();
	}
}
