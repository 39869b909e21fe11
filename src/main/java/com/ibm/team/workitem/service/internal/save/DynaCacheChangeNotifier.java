/*
 * After a work item is saved, invalidates the cached entries for its new state through the work
 * item server. Nothing happens if that service cannot be obtained.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;
import com.ibm.team.workitem.service.IWorkItemServer;

public class DynaCacheChangeNotifier extends AbstractService implements IWorkItemPostSaveParticipant {

	/**
	 * Invalidates the dyna cache entries of the saved work item.
	 */
	@Override
	public void run(ISaveParameter saveParameter) throws TeamRepositoryException {
		IWorkItemServer service = (IWorkItemServer) getService(IWorkItemServer.class);
		if (service != null) {
			IWorkItem workItem = (IWorkItem) saveParameter.getNewState();
			service.invalidateDynaCacheEntries(workItem);
		}
	}

}
