// Stand-in for the host platform's work item query model: the variable "currentUser" that stands for the signed-in contributor when the query runs.
package com.ibm.team.workitem.common.expression.variables;

public class CurrentUserVariable implements IAttributeVariable<com.ibm.team.repository.common.IContributorHandle> {

	/** The id that the variable factory makes it from, as the query service names it. */
	public static final String ID = "currentUser"; //$NON-NLS-1$

	/** The contributor that the query runs for: the context's signed-in user. */
	public com.ibm.team.repository.common.IContributorHandle evaluate(IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) {
		return context.getAuditableCommon().getUser();
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public Object getDisplayName() {
		return "Current User"; //$NON-NLS-1$
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CurrentUserVariable;
	}

	@Override
	public int hashCode() {
		return ID.hashCode();
	}

	/** The id, as a stored query keeps it. */
	@Override
	public String toString() {
		return ID;
	}
}
