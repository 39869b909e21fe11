// Stand-in for the host platform's process of one project area, behind IServerProcess: answers the
// project area and its configuration data from the process specification. Note for other
// developers: IServerProcess reaches this class through PlatformProxy by method name and parameters;
// add a public method here (add only) when a caller needs one, and do not make this class implement
// the interface.
package com.ibm.team.repository.service.host;

import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ServerProcess {

	private final ProcessStore fProcess;
	private final HostItem fProjectArea;

	ServerProcess(ProcessStore process, HostItem projectArea) {
		fProcess = process;
		fProjectArea = projectArea;
	}

	public Object getProjectArea() {
		return fProjectArea.asItem();
	}

	/** Runs the advisors of the operation, then, unless they refuse it, the operation (see Advice). */
	public Object adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException {
		return Advice.adviseAndExecute(operation, fProcess.getAdvisorConfigurations(fProjectArea, operation.getOperationId()), fProcess.fPermissions);
	}

	/** Runs the advisors of the operation and answers their report; the operation does not run. */
	public Object advise(AdvisableOperation operation) throws TeamRepositoryException {
		return Advice.advise(operation, fProcess.getAdvisorConfigurations(fProjectArea, operation.getOperationId()), fProcess.fPermissions);
	}

	/** The configuration-data element with this configuration point id, or null. */
	public ConfigurationDataElement getProjectConfigurationData(String configurationPointId) throws TeamRepositoryException {
		return fProcess.getConfigurationData(fProjectArea, configurationPointId);
	}

	/** Whether each action of the operation is permitted: the signed-in contributor may do everything. */
	public boolean[] getPermittedActions(String operationId, String[] actions) {
		// Every action is permitted here and the operation id is ignored, unlike the platform's
		// process, which grants actions by the permissions its configuration gives the
		// contributor's roles.
		boolean[] permitted = new boolean[actions.length];
		java.util.Arrays.fill(permitted, true);
		return permitted;
	}

	/** Whether each action of the operation is permitted in the process area: all but those that the contributor was denied (HostMain.denyPermissions). */
	public boolean[] getPermittedActions(Object processArea, String operationId, String[] actions) {
		// The process area argument is ignored here, unlike the platform's process, which answers
		// for the area it is given.
		boolean[] permitted = new boolean[actions.length];
		for (int i = 0; i < actions.length; i++)
			permitted[i] = !fProcess.fPermissions.isDenied(actions[i]);
		return permitted;
	}

	/** The advisors that the process configuration lists for the operation (IAdvisorDeclaration), in order. */
	public Object[] getAdvisorDeclarations(Object processArea, String operationId) throws TeamRepositoryException {
		java.util.List<Declaration> declarations = new java.util.ArrayList<Declaration>();
		for (com.ibm.team.process.common.ModelElement element : fProcess.getAdvisorConfigurations(fProjectArea, operationId))
			declarations.add(new Declaration(element));
		return declarations.toArray();
	}

	/** One advisor entry of the process configuration: its id and its configuration element. */
	public static class Declaration {
		private final com.ibm.team.process.common.ModelElement fElement;

		Declaration(com.ibm.team.process.common.ModelElement element) {
			fElement = element;
		}

		public Object getIdentifier() {
			return fElement.getAttribute("id"); //$NON-NLS-1$
		}

		public Object getConfigurationElement() {
			return fElement;
		}
	}

	/** The process attachment of the project area at this path, or null. */
	public Object getProcessAttachment(Object projectArea, String path) throws TeamRepositoryException {
		return fProcess.getProcessAttachment(fProjectArea, path);
	}
}
