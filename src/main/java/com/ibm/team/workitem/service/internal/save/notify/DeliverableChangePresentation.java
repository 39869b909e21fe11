/*
 * Detects changes to a deliverable-valued attribute across two work item versions and renders a
 * deliverable by name for change notifications. changed consults Utils.hasAttribute before reading
 * either version, so a work item without the attribute compares as unset; getValue reads without
 * that check. getDeliverable resolves the stored handle to a full deliverable item, or returns
 * null when the work item or the handle is null.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

public class DeliverableChangePresentation extends DefaultChangePresentation {

	@Override
	protected boolean changed(IAuditableServer accessService,
			IAttribute attribute, IWorkItem oldWorkItem, IWorkItem newWorkItem,
			boolean isCreation) throws TeamRepositoryException {
		IDeliverable newDeliverable;
		if (Utils.hasAttribute(accessService, newWorkItem, attribute, null)) {
			newDeliverable = getDeliverable(newWorkItem, attribute, accessService);
		} else {
			newDeliverable = null;
		}
		IDeliverable oldDeliverable;
		// On creation the old side is forced to null, so a deliverable set at creation is judged
		// against nothing.
		if (!isCreation && Utils.hasAttribute(accessService, oldWorkItem, attribute, null)) {
			oldDeliverable = getDeliverable(oldWorkItem, attribute, accessService);
		} else {
			oldDeliverable = null;
		}
		return isChanged(oldDeliverable, newDeliverable, isCreation);
	}

	
	@Override
	protected String getValue(LocalizationContext lc,
			IAuditableServer accessService, IWorkItem workItem,
			IAttribute attribute) throws TeamRepositoryException {
		IDeliverable deliverable = getDeliverable(workItem, attribute, accessService); 
		if (deliverable == null) {
			// With no deliverable, the unassigned label is returned.
			return getUnassigned(lc);
		}
		return deliverable.getName();
	}


	private IDeliverable getDeliverable(IWorkItem workItem, IAttribute attribute, IAuditableServer accessService) throws TeamRepositoryException {
		if (workItem != null) {
			IDeliverableHandle deliverableHandle = (IDeliverableHandle)Utils.getValue(accessService, workItem, attribute, null);
			if (deliverableHandle != null) {			
				return (IDeliverable)accessService.resolveAuditable(deliverableHandle, ItemProfile.createFullProfile(IDeliverable.ITEM_TYPE), null);
			}
		}
		return null;
	}

	private boolean isChanged(IDeliverable oldDeliverable, IDeliverable newDeliverable, boolean isCreation) {
		// Example: an update with the old deliverable set and the new one unset gives !(false ||
		// false), which is true; two unset values give false, and creation with none set gives
		// false.
		if (newDeliverable == null) {
			return !(isCreation || oldDeliverable == null);
		}
		if (isCreation) {
			return true;
		}
		return !newDeliverable.sameItemId(oldDeliverable);
	}


}
