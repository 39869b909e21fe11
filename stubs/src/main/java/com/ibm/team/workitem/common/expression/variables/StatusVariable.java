// Stand-in for the host platform's work item query model: stands for every workflow state in one top-level state category, given by its number.
package com.ibm.team.workitem.common.expression.variables;

public class StatusVariable implements IAttributeVariable<Object> {

	private final int fGroup;

	public StatusVariable(int group) {
		fGroup = group;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof StatusVariable && ((StatusVariable) obj).fGroup == fGroup;
	}

	@Override
	public int hashCode() {
		return fGroup;
	}

	@Override
	public String toString() {
		return "status:" + fGroup; //$NON-NLS-1$
	}

	/** The status group names and their numbers: open 1, closed 2, progress 4, incomplete 5. */
	private static final java.util.Map<String, Integer> GROUPS = java.util.Map.of("open", 1, "closed", 2, "progress", 4, "incomplete", 5); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	/** Whether <code>group</code> names a status group. */
	public static boolean isValidGroup(String group) {
		return GROUPS.containsKey(group);
	}

	/** The variable for the status group of that name. */
	public StatusVariable(String group) {
		this(GROUPS.get(group));
	}

	/** The ids of the states of this group (a mask of groups) in the workflows of the context's project area. */
	public java.util.List<String> evaluate(IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<String> states = new java.util.ArrayList<String>();
		for (com.ibm.team.workitem.common.model.Identifier<?> state : context.getWorkItemCommon().findCombinedWorkflowInfos(context.getProjectArea(), monitor).getStateIds(fGroup))
			states.add(state.getStringIdentifier());
		return states;
	}

	public String getArguments() {
		return null;
	}

	/** The label: the variable's id. */
	public String getDisplayName() {
		return toString();
	}

	public Object getName() {
		return null;
	}

	/** The id that the variable factory makes it from. */
	public String getId() {
		return toString();
	}
}
