/*
 * Decides whether a contributor-valued attribute changed between two versions of a work item and
 * renders the contributor's name for change notifications. changed reads a version only when
 * Utils.hasAttribute reports the attribute on it and treats absence as unset, while getValue reads
 * the value directly. Both resolve the stored handle to a full Contributor item through the
 * repository.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

public class ContributorChangePresentation extends DefaultChangePresentation {
	@Override
	protected boolean changed(IAuditableServer accessService,
			IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
			boolean isCreation) throws TeamRepositoryException {
		Contributor newContributor;
		if (Utils.hasAttribute(accessService, newWorkItem, attribute, null)) {
			newContributor = getContributor(newWorkItem, attribute, accessService);
		} else {
			newContributor = null;
		}
		Contributor oldContributor;
		// The old version is skipped on creation and when it lacks the attribute, so in both cases
		// the new value is compared against an unset one.
		if (!isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null)) {
			oldContributor = getContributor(oldWorkItem, attribute, accessService);
		} else {
			oldContributor = null;
		}
		return isChanged(oldContributor, newContributor, isCreation);
	}

	
	@Override
	protected String getValue(LocalizationContext lc,
			IAuditableServer accessService, IWorkItem workItem,
			IAttribute attribute) throws TeamRepositoryException {
		Contributor contributor = getContributor(workItem, attribute, accessService); 
		// An unset contributor is shown as the unassigned label instead of a name.
		if (contributor == null) {
			return getUnassigned(lc);
		}
		return contributor.getName();
	}


	private Contributor getContributor(IWorkItem workItem, IAttribute attribute, IAuditableServer accessService) throws TeamRepositoryException {
		if (workItem != null) {
			IContributorHandle contributorHandle = (IContributorHandle)Utils.getValue(accessService, workItem, attribute, null);
			if (contributorHandle != null) {			
				return (Contributor)accessService.resolveAuditable(contributorHandle, ItemProfile.createFullProfile(IContributor.ITEM_TYPE), null);
			}
		}
		return null;
	}

	private boolean isChanged(Contributor oldContributor, Contributor newContributor, boolean isCreation) {
		// With no new contributor, a change is reported only on an update where one was set
		// before. A contributor present at creation always counts as a change, and otherwise the
		// item ids decide.
		if (newContributor == null) {
			return !(isCreation || oldContributor == null);
		}
		if (isCreation) {
			return true;
		}
		return !newContributor.sameItemId(oldContributor);
	}


}
