/*
 * Save participant that resets a work item's internal sequence value when its owner, target
 * iteration or state changes. Two flags decide the outcome: whether to reset at all, and whether
 * the reset value should be accepted. An accepted reset queries the highest existing sequence
 * value for the same owner and target and stores its successor, or INITIAL when none is found. A
 * reset that is not accepted stores SequenceValue.NEW. Saves of anything other than a WorkItem
 * pass through unchanged, and the status is always OK.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.util.SequenceValue;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Class to ensure that the sequence value is correctly adjusted for the plan order.
 *
 */
public class APTSequenceValueUpdater extends WorkItemSaveParticipant {

	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer, final ISaveParameter saveParameter) throws TeamRepositoryException {
		// only work with work item plan items
		if (saveParameter.getNewState() instanceof WorkItem) {
			WorkItem oldWorkItem = (WorkItem) saveParameter.getOldState();
			WorkItem newWorkItem = (WorkItem) saveParameter.getNewState();
			IContributorHandle newOwner = newWorkItem.getOwner();
			// oldWorkItem is null when the work item is being created.
			IContributorHandle oldOwner = oldWorkItem != null ? oldWorkItem.getOwner() : null;
			// The stored string is parsed relative to the new owner.
			SequenceValue newSequenceValue = SequenceValue.FACTORY.valueOf(newWorkItem.getInternalSequenceValue(), newWorkItem.getOwner());
			
			boolean adjustSequenceValue = false;
			boolean setAccepted = false;
			// On an owner change, only a value that is still new is reset. It is accepted at once
			// only when the saving user is the new owner.
			if (!newOwner.sameItemId(oldOwner)) {
				// new order is not accepted yet
				if (newSequenceValue.isNew()) {
					adjustSequenceValue = true;
					if (newOwner.sameItemId(auditableServer.getUser())) {
						setAccepted = true;
					}
				}
			}
			
			// If the target moved without the client also changing the sequence value, the value
			// is reset. It is accepted when the value was not new; |= keeps an acceptance already
			// set by the owner check.
			if (!isSameTarget(oldWorkItem, newWorkItem)) {
				if (!isSequenceValueChanged(oldWorkItem, newWorkItem)) {
					// we need a new (accepted) sequence value
					adjustSequenceValue = true;
					setAccepted |= !newSequenceValue.isNew();
				}
			}
			

			IWorkItemServer wiserver = (IWorkItemServer) auditableServer.getPeer(IWorkItemServer.class);
			IWorkflowInfo wfInfo = wiserver.findWorkflowInfo((WorkItem) saveParameter.getNewState(), new NullProgressMonitor());
			if (wfInfo != null) {
				Identifier<IState> oldState = (oldWorkItem == null) ? null : oldWorkItem.getState2();
				Identifier<IState> newState = newWorkItem.getState2();
				// Entering state group 5 from outside it forces a reset but leaves setAccepted as
				// it was. New work items have no old state and never take this branch.
				if (oldState != null && changedToState(wfInfo, 5, oldState, newState)) {
					adjustSequenceValue = true;
				}
			}
			if (adjustSequenceValue) {
				// force reset even if a value was provided by the client
				newSequenceValue = SequenceValue.NEW;
				if (setAccepted) { 
					List<Object> params = new ArrayList<Object>();
					BaseWorkItemQueryModel.WorkItemQueryModel wiModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
					IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(wiModel);
					// Parameters must follow the order of the query arguments in the predicate:
					// owner handle, then LIKE pattern, then target when present.
					params.add(newOwner);
					IPredicate predicate = wiModel.owner()._eq(query.newItemHandleArg());
					// The pattern is the owner UUID followed by %, so only sequence values whose
					// serialized form starts with that UUID match.
					params.add(newOwner.getItemId().getUuidValue() + "%"); //$NON-NLS-1$
					predicate = predicate._and(wiModel.internalSequenceValue()._like(query.newStringArg()));
					
					if (newWorkItem.getTarget() != null) {
						params.add(newWorkItem.getTarget());
						predicate = predicate._and(wiModel.target()._eq(query.newItemHandleArg()));
					} else {
						// A null target is matched with isNull and adds no parameter, leaving
						// exactly two.
						predicate = predicate._and(wiModel.target()._isNull());
					}
					query.filter(predicate);
					// Selects only the maximum matching sequence value, so a single row is
					// fetched.
					query.select(query.max(wiModel.internalSequenceValue()));
					
					IDataQueryPage resultPage = auditableServer.queryData(query, params.toArray(), 1, new NullProgressMonitor());
					if (resultPage.getResultSize() > 0) {
						SequenceValue lastSequenceValue = SequenceValue.FACTORY.valueOf(resultPage.getRow(0).getString(0), newOwner);
						// Takes the successor of that maximum. With no row, or a maximum that
						// parses as new, the value falls through to INITIAL below.
						if (!lastSequenceValue.isNew()) {
							newSequenceValue = SequenceValue.FACTORY.successor(lastSequenceValue);
						}
					}
					if (newSequenceValue.isNew()) {
						newSequenceValue = SequenceValue.INITIAL;
					}
				}
				// Serialized against the new owner, which keeps the owner-UUID prefix that later
				// queries match on.
				newWorkItem.setInternalSequenceValue(newSequenceValue.serializeSequenceValue(newOwner));
			}
			
		}
		return Status.OK_STATUS;
	}
	
	private boolean changedToState(IWorkflowInfo info, int stateGroups, Identifier<IState> oldState, Identifier<IState> newState) {
		// True only when moving from outside the group into it; staying inside or leaving returns
		// false.
		if (!info.stateGroupContains(stateGroups, oldState) && info.stateGroupContains(stateGroups, newState)) {
			return true;
		}
		return false;
	}
	
	private boolean isSequenceValueChanged(WorkItem oldWorkItem, WorkItem newWorkItem) {
		String oldSequenceValue = oldWorkItem != null ? oldWorkItem.getInternalSequenceValue() : null;
		String newSequenceValue = newWorkItem.getInternalSequenceValue();
		// A missing old work item counts as a null value. Both null means unchanged, exactly one
		// null means changed, and otherwise the strings are compared.
		if (oldSequenceValue == null && newSequenceValue == null) {
			return false;
		}
		if (oldSequenceValue != null ^ newSequenceValue != null) {
			return true;
		}
		return !newSequenceValue.equals(oldSequenceValue);
	}
	
	private boolean isSameTarget(WorkItem oldWorkItem, WorkItem newWorkItem) {
		IIterationHandle oldIteration = oldWorkItem != null ? oldWorkItem.getTarget() : null;
		IIterationHandle newIteration = newWorkItem.getTarget();
		// Same scheme as isSequenceValueChanged: both null means the same target, exactly one null
		// means different, and otherwise item ids are compared.
		if (oldIteration == null && newIteration == null) {
			return true;
		}
		if (oldIteration != null ^ newIteration != null) {
			return false;
		}
		return newIteration.sameItemId(oldIteration);
	}
}
