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
}
