// Stand-in for the host platform's IterationsHelper: finds iterations of a development line (the current one as the process marks it),
// those that deliverables are planned for, and the deliverables of an iteration; builds an iteration's path.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.workitem.common.IAuditableCommon;

public abstract class IterationsHelper {

	/** The iteration's path: its development line's name, then the names of its parent iterations and its own, joined by "/" (e.g. "Main Development/Release 1/Sprint 1"). */
	public static String createIterationPath(IIterationHandle arg0, IAuditableCommon arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.process.common.IIteration iteration = arg1.resolveAuditable(arg0, com.ibm.team.workitem.common.model.ItemProfile.ITERATION_DEFAULT, null);
		String path = iteration.getName();
		for (; iteration.getParent() != null; path = iteration.getName() + "/" + path) //$NON-NLS-1$
			iteration = arg1.resolveAuditable(iteration.getParent(), com.ibm.team.workitem.common.model.ItemProfile.ITERATION_DEFAULT, null);
		return arg1.resolveAuditable(iteration.getDevelopmentLine(), com.ibm.team.workitem.common.model.ItemProfile.DEVELOPMENT_LINE_DEFAULT, null).getName() + "/" + path; //$NON-NLS-1$
	}

	/** The current iteration of the development line, or null when it has none. */
	public static com.ibm.team.process.common.IIterationHandle findCurrentMilestone(IAuditableCommon auditableCommon, com.ibm.team.process.common.IDevelopmentLine developmentLine, org.eclipse.core.runtime.IProgressMonitor monitor) {
		if (developmentLine == null || developmentLine.getCurrentIteration() != null)
			return developmentLine != null ? developmentLine.getCurrentIteration() : null;
		// else the iteration of the line that the process marks current
		com.ibm.team.process.common.IIteration[] current = auditableCommon.getService(com.ibm.team.process.service.IProcessServerService.class).getCurrentIterations(developmentLine);
		return current == null || current.length == 0 ? null : current[current.length - 1];
	}

	/** The deliverables of the project area planned for the iteration. */
	public static java.util.List<com.ibm.team.workitem.common.model.IDeliverable> findDeliverablesForIteration(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.repository.common.UUID iterationId, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.workitem.common.model.IDeliverable> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IDeliverable>();
		for (com.ibm.team.workitem.common.model.IDeliverable deliverable : workItemCommon.findDeliverablesByProjectArea(projectArea, false, com.ibm.team.workitem.common.model.IDeliverable.FULL_PROFILE, monitor))
			if (deliverable.getIteration() != null && deliverable.getIteration().getItemId().equals(iterationId))
				result.add(deliverable);
		return result;
	}

	/** The iterations that the project area's deliverables are planned for, each once (archived deliverables and iterations only when asked). */
	public static java.util.List<com.ibm.team.process.common.IIteration> findIterations(IAuditableCommon auditableCommon, com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.process.common.IIteration> profile, boolean includeArchived, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.process.common.IIteration> result = new java.util.ArrayList<com.ibm.team.process.common.IIteration>();
		for (com.ibm.team.workitem.common.model.IDeliverable deliverable : auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class).findDeliverablesByProjectArea(projectArea, includeArchived, com.ibm.team.workitem.common.model.IDeliverable.FULL_PROFILE, monitor)) {
			com.ibm.team.process.common.IIteration iteration = deliverable.getIteration() == null ? null : auditableCommon.resolveAuditable(deliverable.getIteration(), profile, monitor);
			if (iteration != null && (includeArchived || !iteration.isArchived()) && result.stream().noneMatch(iteration::sameItemId))
				result.add(iteration);
		}
		return result;
	}

	/** The iterations of the project area's development lines, each followed by its child iterations (archived ones only when asked). */
	public static java.util.List<com.ibm.team.process.common.IIteration> findAllIterations(IAuditableCommon auditableCommon, com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.process.common.IIteration> profile, boolean includeArchived, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.process.common.IIteration> result = new java.util.ArrayList<com.ibm.team.process.common.IIteration>();
		com.ibm.team.process.common.IProjectArea area = auditableCommon.resolveAuditable(projectArea, com.ibm.team.workitem.common.model.ItemProfile.PROJECT_AREA_FULL, monitor);
		for (com.ibm.team.process.common.IDevelopmentLineHandle handle : area.getDevelopmentLines()) {
			com.ibm.team.process.common.IDevelopmentLine line = auditableCommon.resolveAuditable(handle, com.ibm.team.workitem.common.model.ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
			addIterations(auditableCommon, line.getIterations(), profile, includeArchived, result, monitor);
		}
		return result;
	}

	private static void addIterations(IAuditableCommon auditableCommon, com.ibm.team.process.common.IIterationHandle[] iterations, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.process.common.IIteration> profile, boolean includeArchived, java.util.List<com.ibm.team.process.common.IIteration> result, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (com.ibm.team.process.common.IIterationHandle iterationHandle : iterations) {
			com.ibm.team.process.common.IIteration iteration = auditableCommon.resolveAuditable(iterationHandle, profile, monitor);
			if (includeArchived || !iteration.isArchived())
				result.add(iteration);
			addIterations(auditableCommon, iteration.getChildren(), profile, includeArchived, result, monitor);
		}
	}

	/** The iterations that the deliverables are planned for, each once. */
	public static com.ibm.team.process.common.IIterationHandle[] findIterationsForDeliverables(com.ibm.team.process.common.IProjectAreaHandle projectArea, java.util.List<com.ibm.team.workitem.common.model.IDeliverableHandle> deliverables, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.process.common.IIterationHandle> result = new java.util.ArrayList<com.ibm.team.process.common.IIterationHandle>();
		for (com.ibm.team.workitem.common.model.IDeliverable deliverable : workItemCommon.getAuditableCommon().resolveAuditables(deliverables, com.ibm.team.workitem.common.model.IDeliverable.FULL_PROFILE, monitor))
			if (deliverable.getIteration() != null && result.stream().noneMatch(deliverable.getIteration()::sameItemId))
				result.add(deliverable.getIteration());
		return result.toArray(new com.ibm.team.process.common.IIterationHandle[result.size()]);
	}
}
