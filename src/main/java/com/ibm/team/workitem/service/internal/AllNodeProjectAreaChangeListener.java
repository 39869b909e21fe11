/*
 * Reacts to a change notice for project areas by clearing the cached project configuration of each
 * one through the internal work item server. A TeamRepositoryException for one area is logged
 * together with that area's UUID and the loop goes on, so the remaining areas still have their
 * caches cleared.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import org.eclipse.osgi.util.NLS;

public class AllNodeProjectAreaChangeListener extends AbstractService implements IProjectAreaChangeListener {

	public void projectAreasChanged(IProjectAreaHandle[] projectAreaHandles)
			throws TeamRepositoryException {
		IInternalWorkItemServer server = (IInternalWorkItemServer) getService(IInternalWorkItemServer.class);
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
			try {
				server.getProjectConfiguration(projectAreaHandle).clearCaches();
			} catch (TeamRepositoryException e) {
				WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("ProjectAreaChangeListener.CLEAR_CACHES_ERROR"), projectAreaHandle.getItemId().getUuidValue()), e); //$NON-NLS-1$
			}
		}
	}
}
