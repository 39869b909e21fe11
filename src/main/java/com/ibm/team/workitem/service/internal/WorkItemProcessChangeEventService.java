/*
 * Saves a change event through the repository's IChangeEventService and calls every listener in
 * the shared registry around the save. Each listener's preSaveChangeEvent receives the working
 * event before it is stored, and each postSaveChangeEvent receives the event the service returned.
 * An exception from a listener or from the save stops the sequence, so any later steps are
 * skipped.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.IWorkItemProcessChangeEventService;
import com.ibm.team.workitem.service.internal.WorkItemProcessChangeEventListenerRegistry.WorkItemProcessChangeEventListenerDescriptor;

public class WorkItemProcessChangeEventService extends AbstractService
        implements IWorkItemProcessChangeEventService{
    
    @Override
    public IChangeEvent save(IChangeEvent workingChangeEvent) throws TeamRepositoryException {

        // PreSave
        for (WorkItemProcessChangeEventListenerDescriptor descriptor : WorkItemProcessChangeEventListenerRegistry.getInstance().getDescriptors()) {
            // Runs in registry order; if a listener throws here, the change event is never saved.
            descriptor.getImplementation().preSaveChangeEvent(workingChangeEvent);
        }
        
        // Do the actual save
        IChangeEvent changeEvent = getChangeEventService().save(workingChangeEvent);
        
        // Post Save
        for (WorkItemProcessChangeEventListenerDescriptor descriptor : WorkItemProcessChangeEventListenerRegistry.getInstance().getDescriptors()) {
            // Listeners receive the saved event returned by the
            // change event service.
            descriptor.getImplementation().postSaveChangeEvent(changeEvent);
        }
        return changeEvent;
    }
    
    private IChangeEventService getChangeEventService() {
        return (IChangeEventService)getService(IChangeEventService.class);
    }
    
}
