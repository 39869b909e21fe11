/*
 * Implements the work item process interface on the server by delegating to two collaborators
 * given at construction: an IAuditableServer that resolves item handles such as project areas and
 * development lines, and an IServerProcess that answers process questions for one project area.
 * Most methods forward straight to the IServerProcess and do not pass the progress monitor on. The
 * development line and advisor lookups first resolve handles through the IAuditableServer.
 * Project-scoped calls use the project area that the IServerProcess reports.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IAuditableCommonProcess;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class AuditableServerProcess implements IAuditableCommonProcess {

	/**
	 * Resolves handles to full items; also handed out as the IAuditableCommon by
	 * getAuditableCommon.
	 */
	private IAuditableServer fAuditableServer;
	/**
	 * Process runtime for one project area; source of the project area handle, configuration data,
	 * advisors, roles, attachments and permissions.
	 */
	private IServerProcess fServerProcess;

	public AuditableServerProcess(IAuditableServer serviceServerContext, IServerProcess serverProcess) {
		fAuditableServer = serviceServerContext;
		fServerProcess = serverProcess;
	}

	public List getDevelopmentLines(IProgressMonitor monitor) throws TeamRepositoryException {
		// The profile loads only the developmentLines property, which is enough to read the line
		// handles without fetching the whole project area.
		ItemProfile<IProjectArea> profile = ItemProfile.createProfile(IProjectArea.ITEM_TYPE, new String[] {
								ProcessCommon.getPropertyName(IProjectArea.class, "developmentLines")}); //$NON-NLS-1$
		IProjectArea projectArea = fAuditableServer.resolveAuditable(fServerProcess.getProjectArea(), profile, monitor);
		// Each development line handle of the project area is resolved with the default
		// development line profile through the permission-aware variant of resolution.
		return fAuditableServer.resolveAuditablesPermissionAware(Arrays.asList(projectArea.getDevelopmentLines()), ItemProfile.DEVELOPMENT_LINE_DEFAULT, monitor);
	}

	public IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea, IProgressMonitor monitor) throws TeamRepositoryException {
		return fAuditableServer.getDevelopmentLine(teamArea, monitor);
	}

	public IProcessConfigurationData findProcessConfiguration(String configurationDataPoint, IProgressMonitor monitor) throws TeamRepositoryException {
		// The data point is looked up only at project level, and the monitor is not used.
		return fServerProcess.getProjectConfigurationData(configurationDataPoint);
	}

	public IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle processArea,
			IDevelopmentLine developmentLine, String advisableOperationId,
			String operationAdvisorId, IProgressMonitor monitor) throws TeamRepositoryException {
		// The development line argument is ignored, so this gives the same result as the
		// four-argument overload.
		return findAdvisorDeclaration(processArea, advisableOperationId, operationAdvisorId, monitor);
	}

	public IAdvisorDeclaration findAdvisorDeclaration(IProcessAreaHandle processArea,
			String advisableOperationId, String operationAdvisorId, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IAdvisorDeclaration> declarations = findAdvisorDeclarations(processArea, advisableOperationId, operationAdvisorId, monitor);
		// Null when no declaration matches; with several matches, the first one in the order the
		// process returned them wins.
		if (declarations.isEmpty())
			return null;
		return declarations.get(0);
	}
	
	public List<IAdvisorDeclaration> findAdvisorDeclarations(IProcessAreaHandle processArea,
			String advisableOperationId, String operationAdvisorId, IProgressMonitor monitor) throws TeamRepositoryException {
		ArrayList<IAdvisorDeclaration> declarations = new ArrayList<IAdvisorDeclaration>(2);
		// The area is resolved with a full profile of its own item type, so the handle may be a
		// project area or a team area.
		IProcessArea area = fAuditableServer.resolveAuditable(processArea, ItemProfile.createFullProfile(processArea.getItemType()), monitor);
		IAdvisorDeclaration advisorDeclarations[] = fServerProcess.getAdvisorDeclarations(area, advisableOperationId);
		for (IAdvisorDeclaration advisorDeclaration : advisorDeclarations) {
			// Declarations for the operation are kept only when their identifier equals
			// operationAdvisorId; a null operationAdvisorId therefore matches nothing and gives an
			// empty list.
			if (advisorDeclaration.getIdentifier().equals(operationAdvisorId))
				declarations.add(advisorDeclaration);
		}
		return declarations;
	}

	public IOperationReport adviseAndExecute(AdvisableOperation operation, IProgressMonitor monitor) throws TeamRepositoryException {
		// Advice and execution happen entirely in the server process; the monitor is not passed
		// on.
		return fServerProcess.adviseAndExecute(operation);
	}

	public IDevelopmentLine findDefaultDevelopmentLine(IProgressMonitor monitor) throws TeamRepositoryException {
		return fAuditableServer.findDefaultDevelopmentLine(getProjectArea(), monitor);
	}

	public IProjectAreaHandle getProjectArea() {
		return fServerProcess.getProjectArea();
	}

	public IAuditableCommon getAuditableCommon() {
		return fAuditableServer;
	}

	public IProcessAttachment getProcessAttachment(String attachmentPath, IProgressMonitor monitor) throws TeamRepositoryException {
		// A null path yields null without a lookup; attachments are always looked up in the server
		// process's project area.
		if (attachmentPath == null)
			return null;
		return fServerProcess.getProcessAttachment(fServerProcess.getProjectArea(), attachmentPath);
	}

	public IProcessAttachment[] getProcessAttachments(IProgressMonitor monitor) throws TeamRepositoryException {
		return fServerProcess.getProcessAttachments(fServerProcess.getProjectArea());
	}

	public List<IRole> getRoles(IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		// Arrays.asList wraps the returned array in a fixed-size list, so callers cannot add or
		// remove roles.
		return Arrays.asList(fServerProcess.getRoles(processArea));
	}

	public List<IRole> getContributorRoles(IContributorHandle contributor, IProcessArea processArea, IProgressMonitor monitor) throws TeamRepositoryException {
		return Arrays.asList(fServerProcess.getContributorRoles(contributor, processArea));
	}

	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributors, IProcessArea processArea, String[] roleIds, IProgressMonitor monitor) throws TeamRepositoryException {
		return fServerProcess.getContributorsWithRole(contributors, processArea, roleIds);
	}

	public boolean[] getPermittedActions(IProcessArea processArea, String operationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
		return fServerProcess.getPermittedActions(processArea, operationId, actions);
	}

	/**
	 * Overload without a process area, for operations checked at project scope.
	 */
	public boolean[] getPermittedActions(String projectOperationId, String[] actions, IProgressMonitor monitor) throws TeamRepositoryException {
		return fServerProcess.getPermittedActions(projectOperationId, actions);
	}

	
}
