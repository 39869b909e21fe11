/*
 * Builds the dynamic actions offered for a process area from the work item attributes of that
 * area's project area. computeActions looks up the server process and the attributes, then
 * delegates the computation to an anonymous AbstractWorkItemDynamicActionProvider. That provider
 * wraps each result as a DynamicAction owned by this provider and reads project configuration data
 * through the server process. Containers that are not process areas yield no actions.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.service.AbstractExtensionServiceDynamicActionProvider;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ClientMessages;
import com.ibm.team.workitem.common.internal.util.AbstractWorkItemDynamicActionProvider;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Computes the dynamic actions of a process area based on the work item
 * attributes of its project area.
 */
public class WorkItemDynamicActionProvider extends
		AbstractExtensionServiceDynamicActionProvider {

	@Override
	public DynamicAction[] computeActions(IProcessContainer processContainer,
			IPath actionPath) throws TeamRepositoryException {
		IServerProcess serverProcess = getServerProcess(processContainer);
		// getServerProcess returns null for anything that is not an IProcessArea, so such
		// containers end here with an empty array.
		if (serverProcess == null) {
			return new DynamicAction[0];
		}
		final List<IAttribute> attributes = findAttributes(processContainer);
		// Names and descriptions are localized for the locales that ClientMessages reports.
		LocalizationContext context = LocalizationContext.createCustomContext(ClientMessages.getLocales());
		AbstractWorkItemDynamicActionProvider<DynamicAction> delegate = new AbstractWorkItemDynamicActionProvider<DynamicAction>(
				attributes, 
				context,
				null) {

			@Override
			protected DynamicAction createDynamicAction(String id, String name,
					String description) {
				return new DynamicAction(WorkItemDynamicActionProvider.this, id, name, description);
			}

			protected IProcessConfigurationData getProjectConfigurationData(
					String configDataId, IProgressMonitor monitor)
					throws TeamRepositoryException {
				// Configuration data is read from the server process captured above; the monitor
				// argument is not used.
				return serverProcess.getProjectConfigurationData(configDataId);
			}
		};
		// No monitor is passed, and the resulting list is copied into an array of exactly its
		// size.
		List<DynamicAction> actions = delegate.computeActions(actionPath, null);

		return actions.toArray(new DynamicAction[actions.size()]);
	}

	private IServerProcess getServerProcess(IProcessContainer container)
			throws TeamRepositoryException {
		if (container instanceof IProcessArea) {
			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			return processService.getServerProcess((IProcessArea) container);
		}
		return null;
	}

	private List<IAttribute> findAttributes(IProcessContainer container) throws TeamRepositoryException {
		if (container instanceof IProcessArea) {
			IProcessArea processArea = (IProcessArea) container;
			final IWorkItemServer service = (IWorkItemServer) getService(IWorkItemServer.class);
			// Attributes come from the project area that owns the given process area, not from the
			// process area itself.
			return service.findAttributes(processArea.getProjectArea(), null);
		}
		return new ArrayList<IAttribute>();
	}
}
