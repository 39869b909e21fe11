/*
 * Exposes test hooks on the work item service: waiting for background post-save and post-delete
 * tasks, echoing payloads, counting read-permission update tasks, deleting items, and an indexing
 * on/off flag. deleteWorkItemsAndWait deletes through the repository service and then calls
 * joinServerJob before handing back the results. stopIndex and startIndex check the JazzAdmins
 * permission before changing the flag that canIndex reports.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.IWorkItemTestService;
import com.ibm.team.workitem.common.internal.rcp.dto.StatusResultDTO;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.internal.delete.WorkItemPostDeleteTask;
import com.ibm.team.workitem.service.internal.save.WorkItemPostSaveTask;

public class WorkItemTestService extends AbstractService implements IWorkItemTestService {

    /**
     * Starts true, so canIndex reports true until stopIndex succeeds; only stopIndex and
     * startIndex change it.
     */
    private boolean fIndex = true;
	
	public void joinServerJob() throws TeamRepositoryException {
		
		WorkItemPostSaveTask.joinAll();
		WorkItemPostDeleteTask.joinAll();
		
	}

	public Object[] echo(Object[] payload) throws TeamRepositoryException {
		// Hands back the same array reference it was given, with no copy.
		return payload;
	}

	public int getUpdateReadPermissionTaskCount() throws TeamRepositoryException {
		
		return UpdateReadPermissionsTask.getTaskCount();
		
	}

	public void deleteItem(IItemHandle item) throws TeamRepositoryException {
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);		
		itemService.deleteItem(item);

	}

	public StatusResultDTO[] deleteWorkItemsAndWait(IWorkItemHandle[] workItems) throws TeamRepositoryException {
		
		IWorkItemRepositoryService service = (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
		StatusResultDTO[] result = service.deleteWorkItems(workItems);
		// The results from deleteWorkItems are held until joinServerJob returns, so the caller
		// only sees them after the joins.
		joinServerJob();
		
		return result;
	}

    
    public void stopIndex() throws PermissionDeniedException {
        IPermissionService perm = (IPermissionService) getService(IPermissionService.class);
        // If assertPermission throws, the assignment below is skipped and the flag keeps its old
        // value.
        perm.assertPermission("JazzAdmins");

        fIndex = false;
    }
    public void startIndex() throws PermissionDeniedException {
        IPermissionService perm = (IPermissionService) getService(IPermissionService.class);
        perm.assertPermission("JazzAdmins");

        fIndex = true;
    }

    public boolean canIndex() {
        return fIndex;
    }
}
