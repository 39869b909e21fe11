/*
 * Keeps the resolution date and resolver consistent with the work item's workflow state before it
 * is saved. If the new state is in state group 2, a missing date is stamped with the current time
 * and an unset resolver becomes the saving user. Otherwise the date is cleared and the resolver is
 * reset to a handle for the null contributor. The method always returns OK.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ResolutionUpdater extends WorkItemSaveParticipant {

    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
    	IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
    	IWorkflowInfo workflowInfo = null;
    	IWorkItemServer service = auditableServer.getService(IWorkItemServer.class);
    	if (service != null) {
    		workflowInfo = service.findCachedWorkflowInfo(newWorkItem);
    	}
    	// state group 2: states in which the work item counts as resolved
    	if (workflowInfo != null && workflowInfo.getStateGroup(newWorkItem.getState2()) == 2) {
    		// An existing date is kept, so re-saving an item that is already resolved keeps its
    		// original resolution date.
    		if (newWorkItem.getResolutionDate() == null) {
    			((WorkItem)newWorkItem).setResolutionDate(new Timestamp(System.currentTimeMillis()));
    		}
    		// A resolver counts as unset when it is null or carries the null-contributor id; a
    		// real resolver that is already set is preserved.
    		if (((WorkItem)newWorkItem).getResolver() == null || DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(((WorkItem)newWorkItem).getResolver().getItemId())) {
    			((WorkItem)newWorkItem).setResolver(auditableServer.getUser());
    		}
    	} else {
    		if (newWorkItem.getResolutionDate() != null) {
    			((WorkItem)newWorkItem).setResolutionDate(null);
    		}
    		// A placeholder null-contributor handle is used instead of Java null, and it is only
    		// written when the resolver is not already that placeholder.
    		if (((WorkItem)newWorkItem).getResolver() == null || !DefaultModel.NULL_CONTRIBUTOR_ITEM_ID.equals(((WorkItem)newWorkItem).getResolver().getItemId())) {
    			((WorkItem) newWorkItem).setResolver((IContributorHandle)auditableServer.createAuditableHandle(IContributor.ITEM_TYPE, DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null));
    		}
    	}
    	return Status.OK_STATUS;
    }
}
