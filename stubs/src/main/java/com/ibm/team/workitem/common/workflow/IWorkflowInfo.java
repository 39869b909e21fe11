// Stand-in for the host platform's workflow model: the workflow of a work item type.
package com.ibm.team.workitem.common.workflow;

import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import java.net.URL;
import java.util.List;

public interface IWorkflowInfo {

	/** The state group of this state, for this resolution or (when null) for the state alone; null when there is none. */
	IStateGroup getStateGroup(Identifier<IState> state, Identifier<IResolution> resolution);

	String getStateName(Identifier<IState> arg0);

	URL getStateIconName(Identifier<IState> arg0);

	String getResolutionName(Identifier<IResolution> arg0);

	URL getResolutionIconName(Identifier<IResolution> arg0);

	Identifier<IWorkflowAction> getStartActionId();

	Identifier<IState> getActionResultState(Identifier<IWorkflowAction> arg0);

	Identifier<IResolution>[] getResolutionIds(Identifier<IWorkflowAction> arg0);

	Identifier<IWorkflowAction> getResolveActionId();

	Identifier<IState>[] getStateIds(int arg0);

	Identifier<IWorkflowAction>[] getAllActionIds();

	Identifier<IWorkflowAction> getReopenActionId();

	String getIdentifier();

	Identifier<IResolution> getDuplicateResolutionId();

	Identifier<IWorkflowAction>[] getActionIds(Identifier<IState> arg0);

	boolean stateGroupContains(int arg0, Identifier<IState> arg1);

	/** The state group of the state: 1 open, 2 closed, 3 in progress, 0 none. */
	int getStateGroup(Identifier<IState> state);

	Identifier<IResolution>[] getAllResolutionIds();

	boolean getShowResoution(Identifier<IState> state);

	Identifier<IState>[] getAllStateIds();

	Identifier<IResolution>[] getStateResolutionIds(Identifier<IState> state);

	String getActionName(Identifier<IWorkflowAction> action);

	URL getActionIconName(Identifier<IWorkflowAction> action);

	/** The name of the workflow. */
	default String getName() {
		return getIdentifier();
	}
}
