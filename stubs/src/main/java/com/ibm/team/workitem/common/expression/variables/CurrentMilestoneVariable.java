// Stand-in for the host platform's CurrentMilestoneVariable: the query variable that stands for the current iterations of a project area.
package com.ibm.team.workitem.common.expression.variables;

public class CurrentMilestoneVariable {

	/** The current iterations of the context's project area. */
	public java.util.Collection<com.ibm.team.process.common.IIterationHandle> evaluate(IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<com.ibm.team.process.common.IIterationHandle>();
	}
}
