/*
 * Decides whether a category attribute changed between two versions of a work item and renders a
 * category as text for change notifications. Both changed and getValue go through getCategory,
 * which resolves the stored handle to a full category, or yields null for a missing work item or
 * an unset value.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

public class CategoryChangePresentation extends DefaultChangePresentation {

	@Override
	protected boolean changed(IAuditableServer accessService,
			IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
			boolean isCreation) throws TeamRepositoryException {
		ICategory newCategory = getCategory(newWorkItem, attribute, accessService);
		ICategory oldCategory;
		// On creation there is no prior version, so the old category is treated as unset.
		if (isCreation) {
			oldCategory = null;
		} else {
			oldCategory = getCategory(oldWorkItem, attribute, accessService);
		}
		return isChanged(oldCategory, newCategory, isCreation);
	}

	@Override
	protected String getValue(LocalizationContext lc,
			IAuditableServer accessService, IWorkItem workItem,
			IAttribute attribute) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = (IWorkItemCommon)accessService.getPeer(IWorkItemCommon.class);
		ICategory category = getCategory(workItem, attribute, accessService); 
		// An unset category is shown as the unassigned label; otherwise the full hierarchical path
		// is resolved through the IWorkItemCommon peer.
		if (category == null) {
			return getUnassigned(lc);
		}
		return workItemCommon.resolveHierarchicalName(category, null);
	}

	private ICategory getCategory(IWorkItem workItem, IAttribute attribute, IAuditableServer accessService) throws TeamRepositoryException {
		if (workItem != null) {
			ICategoryHandle categoryHandle = (ICategoryHandle)Utils.getValue(accessService, workItem, attribute, null);
			if (categoryHandle != null) {			
				return (ICategory)accessService.resolveAuditable(categoryHandle, ICategory.FULL_PROFILE, null);
			}
		}
		return null;
	}
	
	private boolean isChanged(ICategory oldCategory, ICategory newCategory, boolean isCreation) {
		// Clearing counts as a change only on an update that had a category: old set, new null and
		// not creation gives !(false || false), which is true, while creation or two unset values
		// give false.
		if (newCategory == null) {
			return !(isCreation || oldCategory == null);
		}
		// A category set at creation counts as a change; on an update, the item ids decide.
		if (isCreation) {
			return true;
		}
		return !newCategory.sameItemId(oldCategory);
	}

}
