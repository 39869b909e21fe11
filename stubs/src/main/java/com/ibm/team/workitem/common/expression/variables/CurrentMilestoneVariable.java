// Stand-in for the host platform's CurrentMilestoneVariable: the query variable that stands for the current iterations of a project area.
package com.ibm.team.workitem.common.expression.variables;

public class CurrentMilestoneVariable {

	/** The current iterations of the context's project area: the current iteration of each of its development lines. */
	public java.util.Collection<com.ibm.team.process.common.IIterationHandle> evaluate(IEvaluationContext context, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.process.common.IIterationHandle> current = new java.util.ArrayList<com.ibm.team.process.common.IIterationHandle>();
		com.ibm.team.workitem.common.IAuditableCommon common = context.getAuditableCommon();
		for (com.ibm.team.process.common.IDevelopmentLineHandle line : common.resolveAuditable(context.getProjectArea(), com.ibm.team.workitem.common.model.ItemProfile.PROJECT_AREA_FULL, monitor).getDevelopmentLines()) {
			com.ibm.team.process.common.IIterationHandle iteration = com.ibm.team.workitem.common.internal.util.IterationsHelper.findCurrentMilestone(common, common.resolveAuditable(line, com.ibm.team.workitem.common.model.ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor), monitor);
			if (iteration != null)
				current.add(iteration);
		}
		return current;
	}
}
