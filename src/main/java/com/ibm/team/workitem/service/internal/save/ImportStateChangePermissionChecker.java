/*
 * Checks, during an imported save of an existing work item, whether the user may make the state
 * change that the import carries. A holder of a fixed permission passes at once. Otherwise every
 * workflow action whose result is the new state is collected, and the process advisors are asked
 * about each action in turn through ImportStateChangePermissionAdvisableOperation. The save passes
 * as soon as one action's advice has no error-severity info, and it is cancelled when every
 * candidate action is blocked.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ImportStateChangePermissionChecker extends WorkItemSaveParticipant {

	@Override
	public IStatus handleNotifySave(IAuditableServer server, ISaveParameter param) throws TeamRepositoryException {

		// Creations and ordinary, non-import saves are outside this check.
		if (param.isCreation() || !param.getSaveOperationParameter().isImport())
			return Status.OK_STATUS;

		if (param.getOldState() instanceof IWorkItem == false && param.getNewState() instanceof IWorkItem == true) {
			return Status.OK_STATUS;
		}

		try {
			IPermissionService permissionService = (IPermissionService) server
					.getService(IPermissionService.class);
			// assertPermission signals a missing permission by throwing PermissionDeniedException,
			// which the catch below turns into a fall-through to the per-action check.
			permissionService.assertPermission("JazzAdmins");
			// User could import change state, so it's ok
			return Status.OK_STATUS;
		} catch (PermissionDeniedException permEx) {
			// continue, maybe user has transition permission for matching action
		}

		IWorkItem oldWi = (IWorkItem) param.getOldState();
		IWorkItem newWi = (IWorkItem) param.getNewState();

		Identifier<IState> oldWIStateId = oldWi.getState2();
		Identifier<IState> newWIStateId = newWi.getState2();

		// A missing state id on either side, or an unchanged state, means there is no transition
		// to authorize.
		if (oldWIStateId == null || newWIStateId == null) {
			return Status.OK_STATUS;
		} else if (oldWIStateId.equals(newWIStateId)) {
			return Status.OK_STATUS;
		}

		return checkPermissionForStateTransition(newWIStateId, newWi, server, param);
	}

	private IStatus checkPermissionForStateTransition(Identifier<IState> newWIStateId, IWorkItem newWi,
			IAuditableServer server, ISaveParameter param) throws TeamRepositoryException {
		WorkflowManager workflowManager = (WorkflowManager) server.getService(IWorkItemServer.class)
				.getWorkflowManager();

		IWorkflowInfo workflowInfo;
		try {
			// Both a missing bound workflow and a failed lookup let the save pass, because no
			// action can be matched without workflow info.
			workflowInfo = workflowManager.getBoundWorkflowInfo(newWi, null);
			if (workflowInfo == null) {
				return Status.OK_STATUS;
			}
		} catch (TeamRepositoryException e) {
			return Status.OK_STATUS;
		}

		List<String> possibleActions = new ArrayList<>();

		// Action ids are collected in the "action/<id>" form that getActions passes to advice. For
		// example, if two actions both end in the new state, both are tried.
		for (Identifier<IWorkflowAction> actionId : workflowInfo.getAllActionIds()) {
			Identifier<IState> resultingStateId = workflowInfo.getActionResultState(actionId);

			if (resultingStateId.equals(newWIStateId)) {
				possibleActions.add("action/" + actionId.getStringIdentifier());
			}
		}

		if (possibleActions.size() == 0) {
			return Status.OK_STATUS;
		}

		IOperationReport report = null;
		try {
			IProcessServerService processServerService = (IProcessServerService) server
					.getService(IProcessServerService.class);
			// The work item's project area is resolved and used as the process area for advice.
			IProcessArea processArea = (IProcessArea) server.resolveAuditable(newWi.getProjectArea(),
					ItemProfile.PROCESS_AREA_DEFAULT, null);

			ImportStateChangePermissionAdvisableOperation operation = new ImportStateChangePermissionAdvisableOperation(
					param, processArea);
			IServerProcess serverProcess = processServerService.getServerProcess(processArea);

			for (String action : possibleActions) {

				// One operation object is reused, and each setAction call replaces the previously
				// advised action.
				operation.setAction(action);
				report = serverProcess.advise(operation);

				IReportInfo[] infos = report.getInfos();
				if (infos == null || infos.length == 0) {
					// no advisable operation that prohibits this change
					return Status.OK_STATUS;
				}

				// Only ERROR severity blocks an action, so warnings or notices alone still let the
				// save pass.
				boolean hasError = false;
				for (IReportInfo info : infos) {
					if (info.getSeverity() == IStatus.ERROR) {
						hasError = true;
					}
				}
				if (!hasError) {
					return Status.OK_STATUS;
				}
			}

		} catch (TeamRepositoryException e) {
			// Repository failures while advising yield an ERROR status instead of a cancellation.
			return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", //$NON-NLS-1$
					e.getMessage(), e);
		}

		// This is reached only after every candidate action had an error. The report passed along
		// is the one from the last action tried.
		throw new TeamOperationCanceledException(report,
				Messages.getClientString("WorkItemSavePreparation.SAVE_STATUS")); //$NON-NLS-1$

	}
}
