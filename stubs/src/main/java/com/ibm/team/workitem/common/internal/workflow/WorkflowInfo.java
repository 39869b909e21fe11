// Stand-in for the host platform's workflow model: the workflow of a project area's process configuration
// ("workflow" element: its actions with their result states, its states with their group and actions, its resolutions).
package com.ibm.team.workitem.common.internal.workflow;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IStateGroup;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;

public class WorkflowInfo implements IWorkflowInfo {

	/** The state group codes by the group names of the configuration. */
	private static final String[] GROUPS = { null, "open", "closed", null, "inprogress" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String fIdentifier;
	private final IProcessConfigurationElement fWorkflow;
	private final Map<String, IProcessConfigurationElement> fActions = new LinkedHashMap<String, IProcessConfigurationElement>();
	private final Map<String, IProcessConfigurationElement> fStates = new LinkedHashMap<String, IProcessConfigurationElement>();
	private final Map<String, IProcessConfigurationElement> fResolutions = new LinkedHashMap<String, IProcessConfigurationElement>();

	public WorkflowInfo(String identifier, IProcessConfigurationElement workflow) {
		fIdentifier = identifier;
		fWorkflow = workflow;
		for (IProcessConfigurationElement child : workflow.getChildren()) {
			if ("action".equals(child.getName())) //$NON-NLS-1$
				fActions.put(child.getAttribute("id"), child); //$NON-NLS-1$
			else if ("state".equals(child.getName())) //$NON-NLS-1$
				fStates.put(child.getAttribute("id"), child); //$NON-NLS-1$
			else if ("resolution".equals(child.getName())) //$NON-NLS-1$
				fResolutions.put(child.getAttribute("id"), child); //$NON-NLS-1$
		}
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	/** The workflow's name in the configuration, else its identifier. */
	public String getName() {
		return fWorkflow.getAttribute("name") != null ? fWorkflow.getAttribute("name") : fIdentifier; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static <T> Identifier<T> id(Class<T> type, String id) {
		return id == null ? null : Identifier.create(type, id);
	}

	@SuppressWarnings("unchecked")
	private static <T> Identifier<T>[] ids(Class<T> type, List<String> ids) {
		Identifier<T>[] result = new Identifier[ids.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = Identifier.create(type, ids.get(i));
		return result;
	}

	/** The "id" attributes of the element's children of that name. */
	private static List<String> childIds(IProcessConfigurationElement element, String name) {
		List<String> result = new ArrayList<String>();
		if (element != null)
			for (IProcessConfigurationElement child : element.getChildren())
				if (name.equals(child.getName()))
					result.add(child.getAttribute("id")); //$NON-NLS-1$
		return result;
	}

	private static String name(Map<String, IProcessConfigurationElement> elements, Identifier<?> id) {
		IProcessConfigurationElement element = id == null ? null : elements.get(id.getStringIdentifier());
		return element == null ? null : element.getAttribute("name"); //$NON-NLS-1$
	}

	public Identifier<IWorkflowAction> getStartActionId() {
		return id(IWorkflowAction.class, fWorkflow.getAttribute("startActionId")); //$NON-NLS-1$
	}

	public Identifier<IWorkflowAction> getResolveActionId() {
		return id(IWorkflowAction.class, fWorkflow.getAttribute("resolveActionId")); //$NON-NLS-1$
	}

	public Identifier<IWorkflowAction> getReopenActionId() {
		return id(IWorkflowAction.class, fWorkflow.getAttribute("reopenActionId")); //$NON-NLS-1$
	}

	public Identifier<IResolution> getDuplicateResolutionId() {
		return id(IResolution.class, fWorkflow.getAttribute("duplicateResolutionId")); //$NON-NLS-1$
	}

	public Identifier<IState> getActionResultState(Identifier<IWorkflowAction> action) {
		IProcessConfigurationElement element = action == null ? null : fActions.get(action.getStringIdentifier());
		return element == null ? null : id(IState.class, element.getAttribute("state")); //$NON-NLS-1$
	}

	public Identifier<IWorkflowAction>[] getAllActionIds() {
		return ids(IWorkflowAction.class, new ArrayList<String>(fActions.keySet()));
	}

	/** The actions that the state offers. */
	public Identifier<IWorkflowAction>[] getActionIds(Identifier<IState> state) {
		return ids(IWorkflowAction.class, childIds(state == null ? null : fStates.get(state.getStringIdentifier()), "action")); //$NON-NLS-1$
	}

	public Identifier<IResolution>[] getResolutionIds(Identifier<IWorkflowAction> action) {
		return ids(IResolution.class, childIds(action == null ? null : fActions.get(action.getStringIdentifier()), "resolution")); //$NON-NLS-1$
	}

	/** The resolutions of the actions that lead into the state, each once (a state element names only its actions). */
	public Identifier<IResolution>[] getStateResolutionIds(Identifier<IState> state) {
		java.util.Set<String> resolutions = new java.util.LinkedHashSet<String>();
		for (IProcessConfigurationElement action : fActions.values())
			if (state != null && state.getStringIdentifier().equals(action.getAttribute("state"))) //$NON-NLS-1$
				resolutions.addAll(childIds(action, "resolution")); //$NON-NLS-1$
		return ids(IResolution.class, new ArrayList<String>(resolutions));
	}

	public Identifier<IResolution>[] getAllResolutionIds() {
		return ids(IResolution.class, new ArrayList<String>(fResolutions.keySet()));
	}

	public Identifier<IState>[] getAllStateIds() {
		return ids(IState.class, new ArrayList<String>(fStates.keySet()));
	}

	/** The states whose group is one of the groups of the mask (1 open, 2 closed, 4 in progress). */
	public Identifier<IState>[] getStateIds(int groups) {
		List<String> result = new ArrayList<String>();
		for (String state : fStates.keySet())
			if ((getStateGroup(Identifier.create(IState.class, state)) & groups) != 0)
				result.add(state);
		return ids(IState.class, result);
	}

	public int getStateGroup(Identifier<IState> state) {
		IProcessConfigurationElement element = state == null ? null : fStates.get(state.getStringIdentifier());
		String group = element == null ? null : element.getAttribute("group"); //$NON-NLS-1$
		for (int i = 0; i < GROUPS.length; i++)
			if (GROUPS[i] != null && GROUPS[i].equals(group))
				return i;
		return 0;
	}

	public boolean stateGroupContains(int groups, Identifier<IState> state) {
		return (getStateGroup(state) & groups) != 0;
	}

	/** The state's group (the resolution does not change it here); null where the state has none. */
	public IStateGroup getStateGroup(Identifier<IState> state, Identifier<IResolution> resolution) {
		final String group = GROUPS[getStateGroup(state)];
		return group == null ? null : new IStateGroup() {
			public String getTopLevelGroupId() {
				return group;
			}
		};
	}

	public boolean getShowResoution(Identifier<IState> state) {
		return getStateResolutionIds(state).length > 0;
	}

	public String getStateName(Identifier<IState> state) {
		return name(fStates, state);
	}

	public String getActionName(Identifier<IWorkflowAction> action) {
		return name(fActions, action);
	}

	public String getResolutionName(Identifier<IResolution> resolution) {
		return name(fResolutions, resolution);
	}

	/** The configuration names no icons. */
	public URL getStateIconName(Identifier<IState> state) {
		return null;
	}

	public URL getActionIconName(Identifier<IWorkflowAction> action) {
		return null;
	}

	public URL getResolutionIconName(Identifier<IResolution> resolution) {
		return null;
	}

	/** Its states made from the workflow, each starting in the start action's result state. */
	public IWorkflowDescriptor getDescriptor() {
		return new IWorkflowDescriptor() {
			public IWorkflowState createWorkflowState() {
				return new IWorkflowState() {
					private String fStateId = WorkflowInfo.toString(getActionResultState(WorkflowInfo.this.getStartActionId()));

					public String getStartActionId() {
						return WorkflowInfo.toString(WorkflowInfo.this.getStartActionId());
					}

					/** Runs the action from the state (none: the start action only); an action that the state does not offer fails. */
					public void doAction(String stateId, String actionId) throws WorkflowException {
						Identifier<IWorkflowAction> action = Identifier.create(IWorkflowAction.class, actionId);
						boolean offered = stateId == null ? action.equals(WorkflowInfo.this.getStartActionId())
								: java.util.Arrays.asList(getActionIds(Identifier.create(IState.class, stateId))).contains(action);
						if (!offered || getActionResultState(action) == null)
							throw new WorkflowException("Action " + actionId + " is not offered in state " + stateId + " of workflow " + fIdentifier); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						fStateId = getActionResultState(action).getStringIdentifier();
					}

					public void setStateId(String stateId) {
						fStateId = stateId;
					}

					public String getStateId() {
						return fStateId;
					}
				};
			}
		};
	}

	private static String toString(Identifier<?> id) {
		return id == null ? null : id.getStringIdentifier();
	}
}
