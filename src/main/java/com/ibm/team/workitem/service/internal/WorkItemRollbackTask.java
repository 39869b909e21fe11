/*
 * Undoes the work item initialization of a project area when the transaction it ran in fails.
 * queue registers this task, with the project area as its only data, to run after the current
 * outermost transaction ends. The transaction service later calls back with that data.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.service.IAuditableServer;

import org.eclipse.emf.ecore.EObject;

public class WorkItemRollbackTask extends AbstractPostOutermostTransactionTask {
	
    private static final String COMPONENT_ID = "com.ibm.team.workitem"; //$NON-NLS-1$
    private static final String TASK_ID = "com.ibm.team.workitem.service.rollback"; //$NON-NLS-1$
    
    /**
     * The handle must be an EObject, since it is cast to one to be passed as task data.
     */
    public static void queue(ITransactionService transactionService, IProjectAreaHandle projectArea) {
        transactionService.executeTaskAfterCurrentOutermostTransaction(
                COMPONENT_ID, TASK_ID, new EObject[] {(EObject) projectArea});
    }

    public String getTaskId() {
        return TASK_ID;
    }

    /**
     * Nothing to undo when the transaction commits.
     */
    public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {}
    
    /**
     * data[0] is the project area passed to queue; its work item initialization is rolled back
     * through the WorkItemCommon peer.
     */
    public void transactionFailed(EObject[] data) {
    	IAuditableServer auditableServer= (IAuditableServer) getService(IAuditableServer.class);
	    WorkItemCommon workItemCommon= (WorkItemCommon) auditableServer.getPeer(IWorkItemCommon.class);
	    IProjectAreaHandle projectArea = (IProjectAreaHandle) data[0];
	    workItemCommon.rollbackInitialization(projectArea);
    }

}
