/*
 * Runs work item post-save processing after the outermost transaction has finished. notifyPostSave
 * wraps the save operation parameter in an AsyncParam and schedules this task. On success, each
 * work item's save parameter goes to every registered post-save participant, each participant
 * getting its own copy, and change events are then generated for the whole operation. A static
 * counter tracks scheduled tasks so joinAll can block until they finish: scheduling increments it,
 * and transactionSucceeded and transactionFailed each decrement it.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.SaveOperationParameter;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;
import com.ibm.team.workitem.service.internal.save.notify.ChangeEventGenerator;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class WorkItemPostSaveTask extends AbstractPostOutermostTransactionTask {

    private static final String COMPONENT_ID = "com.ibm.team.workitem"; //$NON-NLS-1$
    private static final String TASK_ID = "com.ibm.team.workitem.service.save.postnotification"; //$NON-NLS-1$
    private static final FoundationLog LOGGER = FoundationLog.getLog(WorkItemPostSaveTask.class);

    public static void notifyPostSave(
            ISaveOperationParameter saveOperationParameter,
            ITransactionService transactionService)
    {
        // The task is counted before it is scheduled, so a joinAll called right after this method
        // already sees it as pending.
        incrementTaskCount();
        AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
        asyncParam.setParameter(saveOperationParameter);
        // The single AsyncParam arrives as data[0] in transactionSucceeded or transactionFailed.
        transactionService.executeTaskAfterCurrentOutermostTransaction(
                COMPONENT_ID,
                TASK_ID,
                new EObject[] { (EObject)asyncParam });
    }

    public String getTaskId() {
        return TASK_ID;
    }

	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		try {
			// Unwraps the parameter packed by notifyPostSave; the finally block keeps the counter
			// balanced even if notification throws.
			ISaveOperationParameter saveOperationParameter = (ISaveOperationParameter) ((AsyncParam)data[0]).getParameter();
			doNotifyPostSave(saveOperationParameter);
		} finally {
			decrementTaskCount();
		}
	}

    public void transactionFailed(EObject[] data) {
        decrementTaskCount();
    }

    private void doNotifyPostSave(ISaveOperationParameter saveOperationParameter) {
        // imports assert the JazzAdmins permission; a denied permission is ignored here
        if (saveOperationParameter.isImport()) {
            try {
                getPermissionService().assertPermission("JazzAdmins"); //$NON-NLS-1$
            } catch (PermissionDeniedException ignore) {}
        }

        // Saved states that are not work items are skipped here and checked again in the
        // per-parameter overload.
        for (ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {
            IAuditable saveState = saveParameter.getNewState();
            if (saveState instanceof IWorkItem) {
            	doNotifyPostSave(saveParameter, saveOperationParameter.isImport());
            }
        }

        // Change events are generated once for the whole operation, after the participants for
        // every work item have run.
        ChangeEventGenerator.generateChangeEvents(saveOperationParameter, getAuditableServer(), getWorkItemRepositoryService(),
                                                  getTimeService());
    }

    private void doNotifyPostSave(ISaveParameter saveParameter, boolean isImport) {
        IAuditable saveState = saveParameter.getNewState();
        if (saveState instanceof IWorkItem) {
        	List<IPostSaveParticipantDescriptor> list = WorkItemPostSaveParticipantRegistry
					.getInstance().getDescriptors();
            for (IPostSaveParticipantDescriptor descriptor : list) {
            	// On imports the StateChangeNotifier participant is skipped; all other descriptors
            	// still run.
            	if ("com.ibm.team.workitem.StateChangeNotifier".equals(descriptor.getIdentifier()) && isImport) { //$NON-NLS-1$
            		continue;
            	}
            	// A fresh copy is made for each participant, so changes one participant makes to
            	// the copied states are not seen by the next.
            	ISaveParameter copy = copySaveParameter(saveParameter);
                try {
                    IWorkItemPostSaveParticipant participant = descriptor.getParticipant();
                    participant.run(copy);
                } catch (Exception e) {
                    String pluginId = descriptor.getPluginId();
                    String message = NLS.bind(Messages.getServerString("WorkItemPostSaveTask.POST_SAVE_EXCEPTION"), descriptor.getIdentifier()); //$NON-NLS-1$
                    log(new Status(Status.ERROR, pluginId, message, e));
                }
            }
        }
    }
	
	/**
     * Copies the save parameter and all its children to provide a sandbox for
     * post save events.
     * @param saveParameter The save parameter to copy
     * @return The copied save parameter
     */
    private ISaveParameter copySaveParameter(ISaveParameter saveParameter) {
    	ISaveOperationParameter saveOperationParameter = saveParameter.getSaveOperationParameter();
    	// The copy gets its own operation parameter, built only from the auditable common, the
    	// user time zone and the import flag of the original.
    	ISaveOperationParameter copy = new SaveOperationParameter(saveOperationParameter.getAuditableCommon(), 
    			saveOperationParameter.getUserTimeZone(),
    			saveOperationParameter.isImport());
    	IWorkItem newState = (IWorkItem) EMFHelper.copy(saveParameter.getNewState());
    	IWorkItem oldState = (IWorkItem) EMFHelper.copy(saveParameter.getOldState());
     	WorkItemReferences references = (WorkItemReferences) saveParameter.getNewReferences();
    	// References are rebuilt around the copied new state, using the original, created and
    	// deleted link lists of the source references.
    	WorkItemReferences newReferences = new WorkItemReferences(newState, references.getOriginalLinks(), references.getCreatedLinks(), references.getDeletedLinks());
    	return new SaveParameter(
			copy,
			saveParameter.getOperationId(),
			newState,
			newReferences, 
			oldState,
			saveParameter.getWorkflowAction(), 
			saveParameter.getNewProcessArea(), 
			saveParameter.getNewDevelopmentLine(),
			saveParameter.getOldProcessArea(),
			saveParameter.getOldDevelopmentLine(),
			((SaveParameter)saveParameter).getAttachments(),
			saveParameter.getDeletedAttachments(), 
			saveParameter.getAdditionalSaveParameters()
		);
	}

    private void log(IStatus status) {
        // Formats the status plugin and message with a server message template and logs them as an
        // error together with the status exception.
        String message = NLS.bind(Messages.getServerString("WorkItemPostSaveTask.ERROR_MESSAGE_FORMAT"), status.getPlugin(),  //$NON-NLS-1$
                                  status.getMessage());
        LOGGER.error(message, status.getException());
    }

    private IAuditableServer getAuditableServer() {
        return (IAuditableServer) getService(IAuditableServer.class);
    }

    private IWorkItemRepositoryService getWorkItemRepositoryService() {
        return (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
    }

    private ITimeService getTimeService() {
        return (ITimeService) getService(ITimeService.class);
    }

    private IPermissionService getPermissionService() {
        return (IPermissionService) getService(IPermissionService.class);
    }

    // Joinable helper implementation

    private static Integer[] fgTasks = new Integer[] { 0 };

    /**
     * Blocks until the pending-task count reaches zero, and an interrupt ends the wait early. The
     * one-element array serves as both counter holder and monitor, because the Integer inside is
     * replaced on every change while the array object stays the same.
     */
    public static void joinAll() {
        synchronized (fgTasks) {
            try {
                // The loop re-checks the count after each wakeup, so waiting continues while tasks
                // are still pending.
                while (fgTasks[0] > 0) {
                    fgTasks.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private static void incrementTaskCount() {
        synchronized (fgTasks) {
            fgTasks[0] += 1;
        }
    }

    private void decrementTaskCount() {
        synchronized (fgTasks) {
            fgTasks[0] -= 1;
            // Only the step down to zero wakes the threads waiting in joinAll.
            if (fgTasks[0] == 0) {
                fgTasks.notifyAll();
            }
        }
    }

}
