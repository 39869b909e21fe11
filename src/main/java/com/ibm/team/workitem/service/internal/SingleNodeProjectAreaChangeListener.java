package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

import org.eclipse.osgi.util.NLS;

/**
 * A project area change listener implementation for the single node factory.
 * This class calls IProjectConfiguration.synchronize to synchronize the
 * configuration data in the cache with the database following a change to a
 * project.
 * 
 */
public class SingleNodeProjectAreaChangeListener extends AbstractService
		implements IProjectAreaChangeListener
{

	public void projectAreasChanged(IProjectAreaHandle[] projectAreaHandles)
			throws TeamRepositoryException {
		IInternalWorkItemServer workItemServer = (IInternalWorkItemServer) this
				.getService(IInternalWorkItemServer.class);
		// Each project area is synchronized on its own; a failure is logged, and the remaining
		// areas are still processed.
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
			try {
				workItemServer.getProjectConfiguration(projectAreaHandle).synchronize();
			} catch (TeamRepositoryException e) {
				WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("ProjectAreaChangeListener.SYNC_ERROR"), //$NON-NLS-1$
						projectAreaHandle.getItemId().getUuidValue()), e);
			}
		}
		
		// Change events are generated for all the given areas, including those whose synchronize
		// failed.
		IProjectChangeEventGenerator projectChangeEventGenerator = (IProjectChangeEventGenerator)this.getService(IProjectChangeEventGenerator.class);
		projectChangeEventGenerator.projectAreasChanged(projectAreaHandles);
	}	

}
