/*
 * Responds to project area change notifications by resynchronizing the work item configuration of
 * each changed project area. Each handle is fetched in full and only initialized areas are
 * synchronized. A TeamRepositoryException for one area is logged with that area's id and the loop
 * moves on to the next handle, so one failure does not stop the others.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;

import org.eclipse.osgi.util.NLS;

/**
 * Listener on ProjectArea changes
 * This listener synchronizes the full configuration for changed project areas.
 */
public class ProjectAreaChangeListener extends AbstractService implements IProjectAreaChangeListener{
	
    /**
     * {@inheritDoc}
     */
    public void projectAreasChanged(IProjectAreaHandle[] projectAreaHandles) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IWorkItemRepositoryService workItemRepositoryService = (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {
		    try {
                // The complete item is fetched so isInitialized can be read; uninitialized areas
                // are skipped without synchronizing.
                IProjectArea projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle,IRepositoryItemService.COMPLETE);
                if(projectArea.isInitialized())
                    workItemRepositoryService.synchronizeConfiguration(projectAreaHandle);
            } catch (TeamRepositoryException e) {
                // The log message is bound with the failing area's UUID string and carries the
                // caught exception.
                WorkItemServicePlugin.getDefault().log(
                        NLS.bind(
                            Messages.getServerString("ProjectAreaChangeListener.SYNC_ERROR"),  //$NON-NLS-1$
                            projectAreaHandle.getItemId().getUuidValue()),
                        e);
            }
		}
    }
}
