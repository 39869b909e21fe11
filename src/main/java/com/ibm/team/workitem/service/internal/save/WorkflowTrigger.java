/*
 * Runs during a work item save to keep the item's workflow state, resolution and pending workflow
 * action consistent with its bound workflow. On creation it resolves the workflow id, seeds a new
 * workflow state and records the workflow's start action on the save parameter. On update it
 * reinitializes the state if the current one is invalid. Otherwise it may derive an action from
 * changed approvals, then runs the requested action and copies the resulting state and a matching
 * resolution back onto the item. getStateId and setStateId convert between the item's plain
 * numeric state ids and the "s"-prefixed ids used by the workflow state.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.WorkflowUtil;
import com.ibm.team.workitem.common.internal.model.ApprovalDescriptor;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.workflow.DefaultWorkflow;
import com.ibm.team.workitem.common.internal.workflow.IWorkflowDescriptor;
import com.ibm.team.workitem.common.internal.workflow.IWorkflowState;
import com.ibm.team.workitem.common.internal.workflow.InternalWorkflowKeys;
import com.ibm.team.workitem.common.internal.workflow.WorkflowException;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Manages the trigger and progress of workflows attached to work item types.
 * 
 */
public class WorkflowTrigger extends WorkItemSaveParticipant
		implements InternalWorkflowKeys {

	/**
	 * Prefix put in front of purely numeric item state ids when they are handed to the workflow
	 * state, and stripped again when ids come back.
	 */
	private final static String STATE_PREFIX = "s"; //$NON-NLS-1$
	private final static int PREFIX_LENGTH = STATE_PREFIX.length();
	
	/**
	 * Process configuration point and the element and attribute names that findApprovalTracking
	 * reads to map an approval outcome to a workflow action.
	 */
	public static final String APPROVAL_TRACKING_CONFIGURATION_DATA_POINT = "com.ibm.team.workitem.configuration.approvalTracking"; //$NON-NLS-1$
	public static final String APPROVAL_TRACKING_ELEMENT = "approvalTracking"; //$NON-NLS-1$
	public static final String APPROVAL_TRACKING_TARGET = "approvalTarget"; //$NON-NLS-1$
	public static final String APPROVAL_TRACKING_TYPE = "approvalType"; //$NON-NLS-1$
	public static final String APPROVAL_TRACKING_WORKFLOW_ID = "workflowId"; //$NON-NLS-1$
	public static final String APPROVAL_TRACKING_WORKFLOW_ACTION = "workflowAction"; //$NON-NLS-1$
	
	/**
	 * Returns an error status to stop the save, or OK; on success the item's state, resolution and
	 * the save parameter's workflow action may have been changed in place.
	 */
	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer,
			ISaveParameter saveParameter) {
		IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
		WorkflowManager workflowManager = (WorkflowManager) auditableServer.getService(IWorkItemServer.class).getWorkflowManager();
		if (saveParameter.isCreation()) {
			String workflowId = null;
			try {
				// A lookup failure is only logged, so workflowId stays null and the save is
				// rejected with the same message as an item without a type.
				workflowId = workflowManager.getWorkflowId(newWorkItem, null);
			} catch (TeamRepositoryException e1) {
				WorkItemServicePlugin.getDefault().log("error while trying to find work item workflow id", e1); //$NON-NLS-1$
			}
			if (workflowId == null) {
				return new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						Messages
								.getClientString("WorkflowTrigger.WORKITEM_HAS_NO_TYPE")); //$NON-NLS-1$
			}
			try {
				// An import that already carries a state keeps it; every other creation gets a
				// fresh workflow state and start action.
				if (!saveParameter.getSaveOperationParameter().isImport() || newWorkItem.getState2() == null) {
					initializeStateWorkflow(saveParameter, workflowManager, newWorkItem, workflowId);
				}
			} catch (CoreException e) {
				return e.getStatus();				
			}
		} else {
			IWorkflowInfo newInfo;
			try {
				newInfo = workflowManager.getBoundWorkflowInfo(newWorkItem, null);
				if (newInfo == null) {
					return new Status(IStatus.ERROR,
							"com.ibm.team.workitem.service", //$NON-NLS-1$
							Messages
									.getClientString("WorkflowTrigger.WORKITEM_HAS_NO_TYPE")); //$NON-NLS-1$
				}
			} catch (TeamRepositoryException e) {
				return new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						Messages.getClientString("WorkflowTrigger.ERROR_RETRIEVING_WORKFLOW")); //$NON-NLS-1$
			}
			String workflowId = newInfo.getIdentifier();
			// When the stored state is not valid for the bound workflow and requested action,
			// state, resolution and surrogate are cleared first. With a null state,
			// initializeStateWorkflow copies the workflow's initial state onto the item instead of
			// pushing the invalid one into the workflow state.
			if (!WorkflowUtil.validState(newInfo, newWorkItem, saveParameter
					.getWorkflowAction())) {
				((WorkItem) newWorkItem).setWorkflowSurrogate(null);
				newWorkItem.setState2(null);
				newWorkItem.setResolution2(null);
				try {
					initializeStateWorkflow(saveParameter, workflowManager, newWorkItem, workflowId);
				} catch (CoreException e) {
					return e.getStatus();
				}
			} else {
				
				// check to see if the approvals have changed and if an action
				// was associated with this change set it into the workflow action
				// field of the save parameter.
				try {
					// Approval lookup failures are ignored, so the save continues with whatever
					// action the caller supplied.
					propagatingApprovalChanges(auditableServer, workflowManager, saveParameter);
				} catch (TeamRepositoryException e) {
					// Do nothing
				}
				// The action is either the caller's or the one set by propagatingApprovalChanges
				// just above.
				String action = saveParameter.getWorkflowAction();
				if (action != null) {
					return doAction(workflowManager, workflowId, newWorkItem, action);
				}
			}
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Only acts when no action was requested. It walks the new approval descriptors and stops at
	 * the first one that is either new or kept its type but changed cumulative state, and for
	 * which a tracking entry exists. For example, an entry with workflowId W, approvalType T,
	 * approvalTarget S and workflowAction A makes a T approval reaching S on a W item set action
	 * A, but only if A is offered from the old item's state.
	 */
	private void propagatingApprovalChanges(IAuditableServer auditableServer,
			WorkflowManager workflowManager, ISaveParameter saveParameter) throws TeamRepositoryException {

		if (saveParameter.getWorkflowAction() == null) {
			IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
			IWorkflowInfo workflowInfo;
			workflowInfo = workflowManager.getBoundWorkflowInfo(newWorkItem, null);
			if (workflowInfo != null) {
				
				IAuditableCommonProcess process = auditableServer.getProcess(newWorkItem.getProjectArea(), null);
				if (process != null) {
					IProcessConfigurationData config = process.findProcessConfiguration(APPROVAL_TRACKING_CONFIGURATION_DATA_POINT, null);
					if (config != null) {
						
						String workflowId = workflowInfo.getIdentifier();
						IWorkItem oldWorkItem = (IWorkItem) saveParameter.getOldState();

						IApprovals oldApprvalModel = oldWorkItem.getApprovals();
						 IApprovals newApprovalModel = newWorkItem.getApprovals();
						 
						 List<IApprovalDescriptor> oldDescriptors = oldApprvalModel.getDescriptors();
						 List<IApprovalDescriptor> newDescriptors = newApprovalModel.getDescriptors();
						 
				       for (Iterator<IApprovalDescriptor> it = newDescriptors.iterator(); it.hasNext();) {
							ApprovalDescriptor newDesc = (ApprovalDescriptor) it.next();
							boolean exists = false;
							// find old matching approval descriptor
							for (Iterator<IApprovalDescriptor> oldIt = oldDescriptors.iterator(); oldIt.hasNext();) {
								ApprovalDescriptor oldDes = (ApprovalDescriptor) oldIt.next();
								// Old and new descriptors are paired by getId; a new descriptor
								// with no partner counts as added in this save.
								if (oldDes.getId() == newDesc.getId()) {
									exists = true;
									// A matched descriptor whose type changed is skipped and,
									// since exists is already true, is not treated as new either.
									if (oldDes.getTypeIdentifier().equals(newDesc.getTypeIdentifier())
											&& !oldDes.getCumulativeStateIdentifier().equals(newDesc.getCumulativeStateIdentifier())) {
										String workflowAction = findApprovalTracking(config, workflowId, newDesc.getTypeIdentifier(), newDesc.getCumulativeStateIdentifier());
										if (workflowAction != null) {
											Identifier<IState> state = oldWorkItem.getState2();
											// Actions are taken from the persisted (old) state,
											// because the action must be a legal transition out of
											// the state the item is leaving.
											Identifier[] actionIds = workflowInfo.getActionIds(state);
											Identifier<IWorkflowAction> actionId = 
												Identifier.create(IWorkflowAction.class,
														workflowAction);
											for (int i = 0; i < actionIds.length; i++) {
												Identifier<IWorkflowAction> identifier = actionIds[i];
												if (actionId.equals(identifier)) {
													saveParameter.setWorkflowAction(workflowAction);
													return;
												}
											}
											// Returns even when the configured action is not
											// available, so later descriptors are never examined
											// once a tracking entry matched.
											return;
										}
									}
								}
							}
							// A newly added approval is checked against the configuration with its
							// initial cumulative state, under the same availability rule.
							if (!exists) {
								String workflowAction = findApprovalTracking(config, workflowId, newDesc.getTypeIdentifier(), newDesc.getCumulativeStateIdentifier());
								if (workflowAction != null) {
									Identifier<IState> state = oldWorkItem.getState2();
									Identifier[] actionIds = workflowInfo.getActionIds(state);
									Identifier<IWorkflowAction> actionId = 
										Identifier.create(IWorkflowAction.class,
												workflowAction);
									for (int i = 0; i < actionIds.length; i++) {
										Identifier<IWorkflowAction> identifier = actionIds[i];
										if (actionId.equals(identifier)) {
											saveParameter.setWorkflowAction(workflowAction);
											return;
										}
									}
									return;
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the action of the first approvalTracking element whose workflow id, approval type
	 * and target state all equal the arguments, or null if none does. The arguments must be
	 * non-null because equals is called on them.
	 */
	private String findApprovalTracking(
			IProcessConfigurationData config, String workflowId, String approvalTypeId, String stateId) {
		if (config != null) {
			IProcessConfigurationElement[] ces = config.getElements();
			for (int i = 0; i < ces.length; i++) {
				IProcessConfigurationElement ce = ces[i];
				if (APPROVAL_TRACKING_ELEMENT.equals(ce.getName())
						&& workflowId.equals(ce.getAttribute(APPROVAL_TRACKING_WORKFLOW_ID))
						&& approvalTypeId.equals(ce.getAttribute(APPROVAL_TRACKING_TYPE))
						&& stateId.equals(ce.getAttribute(APPROVAL_TRACKING_TARGET))) {
					return ce.getAttribute(APPROVAL_TRACKING_WORKFLOW_ACTION);
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Builds a fresh workflow state from the project area's descriptor. A missing descriptor gives
	 * the same error as a missing type; WorkflowException maps to status code 123 and IOException
	 * to 124.
	 */
	private static void initializeStateWorkflow(ISaveParameter saveParameter, WorkflowManager workflowManager, IWorkItem workItem, String workflowId) throws CoreException {
		IWorkflowState wfs = null;
		try {
			IWorkflowDescriptor wfd = workflowManager.getWorkflowDescriptor(workItem.getProjectArea(), workflowId, false, null);
			if (wfd == null) {
				throw new CoreException(new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						Messages
								.getClientString("WorkflowTrigger.WORKITEM_HAS_NO_TYPE"))); //$NON-NLS-1$
			}
			wfs = wfd.createWorkflowState();
		} catch (WorkflowException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.team.workitem.service", 123, e.getMessage(), e)); //$NON-NLS-1$
		}
		try {
			// With reverse set, an item that already has a state pushes it into the new workflow
			// state; otherwise the workflow's initial state is written onto the item.
			updateState(workItem, wfs, true, workflowId);
			
			if (wfs != null) {
				// The start action replaces any action already on the save parameter.
				saveParameter.setWorkflowAction(wfs.getStartActionId());
			}
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"com.ibm.team.workitem.service", 124, e.getMessage(), e)); //$NON-NLS-1$
		}
	}
	
	/**
	 * Loads the workflow state, applies the action from the item's current state, then writes the
	 * resulting state and a matching resolution back. Any failure becomes an ERROR status, and
	 * later steps are skipped once one throws.
	 */
	private static IStatus doAction(WorkflowManager workflowManager, String workflowId, IWorkItem workItem, String action) {
		if (action == null) { return Status.OK_STATUS; }
		IWorkflowState wfs = null;
		IStatus result = null;
		try {
			wfs = DefaultWorkflow.getWorkflow(workflowManager, workItem.getProjectArea(), workflowId);
		} catch (WorkflowException e) {
			result = new Status(IStatus.ERROR,
					"com.ibm.team.workitem.service", //$NON-NLS-1$
					NLS.bind(Messages.getClientString("WorkflowTrigger.EXTRACTING_WORKFLOW_STATE_ERROR"), workflowId), e); //$NON-NLS-1$
		}
		if (wfs == null) {
			// A null workflow state without an exception gets its own message; an extraction
			// exception keeps its own status.
			if (result == null) {
				result = new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						NLS.bind(Messages.getClientString("WorkflowTrigger.CANNOT_GET_WORKFLOW_STATE"), workflowId), null); //$NON-NLS-1$
			}
		} else {
			try {
				wfs.doAction(getStateId(workItem), action);
				updateState(workItem, wfs, false, null);
				updateResolution(workflowManager, action, workItem);
			} catch (WorkflowException e) {
				result = new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						NLS.bind(Messages.getClientString("WorkflowTrigger.ACTION_EXECUTING_ERROR"), action, new Object[] { workflowId }), e); //$NON-NLS-1$
			} catch (IOException e) {
				result = new Status(IStatus.ERROR,
						"com.ibm.team.workitem.service", //$NON-NLS-1$
						NLS.bind(Messages.getClientString("WorkflowTrigger.UPDATING_WORKFLOW_STATE_ERROR"), action, workItem.getId()), e); //$NON-NLS-1$
			}
		}
		if (result != null) {
			return result;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Copies the state in one direction. If reverse is set and the item has a state, it goes item
	 * to workflow; otherwise the workflow's state goes to the item. A null workflow state changes
	 * nothing.
	 */
	private static void updateState(IWorkItem workItem, IWorkflowState wfs, boolean reverse, String workflowId) throws IOException {
		if (wfs != null) {
			String stateId = getStateId(workItem);
			
			if (reverse && stateId != null) {
				wfs.setStateId(stateId);
			} else {
				stateId = wfs.getStateId();
				setStateId(workItem, stateId);
			}
		}
	}

	/**
	 * Returns null for a missing or empty state. A numeric id is normalized and prefixed, so "007"
	 * becomes "s7"; any other id is returned unchanged.
	 */
	private static String getStateId(IWorkItem workItem) {
		Identifier<IState> stateId = workItem.getState2();
		if ((stateId == null) || (stateId.getStringIdentifier().length() == 0)) {return null;}
		try {
			int state = Integer.valueOf(stateId.getStringIdentifier());
			return STATE_PREFIX + state;
		} catch (NumberFormatException e) {
			return stateId.getStringIdentifier();
		}
	}

	/**
	 * Reverses getStateId: "s12" becomes "12". "s" alone is kept because it is not longer than the
	 * prefix, and "start" stays "start" because "tart" does not parse. The item is only updated
	 * when the id differs from its current one.
	 */
	private static void setStateId(IWorkItem workItem, String stateId) {
		if ((stateId.length() > PREFIX_LENGTH)
				&& stateId.substring(0, PREFIX_LENGTH).equals(STATE_PREFIX)) {
			try {
				int newState = Integer.parseInt(stateId.substring(PREFIX_LENGTH));
				stateId = Integer.toString(newState);
			} catch (NumberFormatException e) {
				// do nothing
			}
		}
		Identifier<IState> oldstate = workItem.getState2();
		if ((oldstate == null) || !stateId.equals(oldstate.getStringIdentifier())) {
			workItem.setState2(Identifier.create(IState.class, stateId));
		}
	}

	/**
	 * Keeps the current resolution if the action allows it; otherwise it uses the action's first
	 * allowed resolution, or null when the action lists none. A repository failure leaves the
	 * resolution as it was.
	 */
	private static void updateResolution(WorkflowManager workflowManager, String action, IWorkItem workItem) {
		if (action != null) {
			Identifier<IWorkflowAction> actionId = Identifier.create(IWorkflowAction.class, action);
			try {
				IWorkflowInfo workflowInfo = workflowManager.getBoundWorkflowInfo(workItem, null);
				Identifier[] resolutionIds = workflowInfo.getResolutionIds(actionId);
				if (!contains(resolutionIds, workItem.getResolution2())) {
					if (resolutionIds.length > 0) {
						workItem.setResolution2(resolutionIds[0]);
					} else {
						workItem.setResolution2(null);
					}
				}
			} catch (TeamRepositoryException e) {
				// swallow exception and continue processing
			}
		}
	}

	/**
	 * Linear scan using each element's equals against r.
	 */
	private static boolean contains(Identifier<IResolution>[] rs, Identifier<IResolution> r) {
		for (int i = 0; i < rs.length; i++) {
			if (rs[i].equals(r)) {
				return true;
			}
		}
		return false;
	}
}
