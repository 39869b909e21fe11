/*
 * Detects and shows changes to iteration attributes. changed resolves the handles on both sides to
 * full iterations and compares them by item id. getValue renders an iteration as a slash-separated
 * path from the root, resolving each parent in turn.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

public class IterationChangePresentation extends DefaultChangePresentation {

	@Override
	protected boolean changed(IAuditableServer accessService, IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem, boolean isCreation) throws TeamRepositoryException {
		IIteration newInterval;
		if (Utils.hasAttribute(accessService, newWorkItem, attribute, null))
			newInterval= getIteration(newWorkItem, attribute, accessService);
		else
			newInterval= null;
		IIteration oldInterval;
		if (!isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null))
			oldInterval= getIteration(oldWorkItem, attribute, accessService);
		else
			oldInterval= null;
		
		return isChanged(oldInterval, newInterval, isCreation);
	}

	@Override
	protected String getValue(LocalizationContext lc, IAuditableServer accessService, IWorkItem workItem, IAttribute attribute) throws TeamRepositoryException {
		// getIteration already returns null for a null work item, a missing attribute or an unset
		// handle, and all of these show as unassigned.
		IIteration iteration= getIteration(workItem, attribute, accessService);
		if (iteration == null)
			return getUnassigned(lc);
		
		return getHierarchicalName(accessService, iteration);
	}

	/**
	 * Recurses up the parents, one resolve per level. For example, "Sprint 2" whose parent
	 * "Release 1" has no parent gives "Release 1/Sprint 2".
	 */
	private String getHierarchicalName(IAuditableServer accessService, IIteration iteration) throws TeamRepositoryException {
		
		String path= iteration.getName();
		// An iteration with a null or empty name falls back to its id, so no path segment is
		// blank.
		if (path == null || path.length() == 0) {
			path= iteration.getId();
		}
		
		IIterationHandle parentHandle= iteration.getParent();
		if (parentHandle != null) {
			IIteration parent= (IIteration)accessService.resolveAuditable(parentHandle, ItemProfile.ITERATION_DEFAULT, null);
			path= getHierarchicalName(accessService, parent)+"/"+path; 
		}
		
		return path;
	}

	private IIteration getIteration(IWorkItem workItem, IAttribute attribute, IAuditableServer accessService) throws TeamRepositoryException {
		if (workItem != null && Utils.hasAttribute(accessService, workItem, attribute, null)) {
			IIterationHandle handle= (IIterationHandle)Utils.getValue(accessService, workItem, attribute, null);
			if (handle != null)
				return (IIteration)accessService.resolveAuditable(handle, ItemProfile.ITERATION_DEFAULT, null);
		}
		return null;
	}

	/**
	 * Uses the same creation rules as single-valued attributes. On update, iterations are compared
	 * by item id, so two fetched copies of the same iteration are not a change.
	 */
	private boolean isChanged(IIteration oldInterval, IIteration newInterval, boolean isCreation) {
		if (newInterval == null) {
			if (isCreation || oldInterval == null)
				return false;
		}
		else if (! isCreation) {
			return ! newInterval.sameItemId(oldInterval);
		}
		return true;
	}
}
