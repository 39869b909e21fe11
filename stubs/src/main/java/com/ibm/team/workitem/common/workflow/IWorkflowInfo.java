// Stand-in for the host platform's workflow model: the workflow of a work item type.
package com.ibm.team.workitem.common.workflow;

import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;

public interface IWorkflowInfo {

	/** The state group of this state, for this resolution or (when null) for the state alone; null when there is none. */
	IStateGroup getStateGroup(Identifier<IState> state, Identifier<IResolution> resolution);
}
