package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.model.ModelFactory;
import com.ibm.team.workitem.common.internal.model.StateTransition;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Adds a state transition entry to the object if the workflow state
 * has changed.  This must happen before the object is persisted.
 *
 */
public class StateTransitionUpdater extends WorkItemSaveParticipant {

    public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
        WorkItem oldWorkItemState = (WorkItem)saveParameter.getOldState();
        WorkItem newWorkItemState = (WorkItem)saveParameter.getNewState();
        
        //
        // Cache off some of the attributes on the new state so we can derefence them multiple times
        // without fetching them
        //
        Identifier<IState> newState      = newWorkItemState.getState2();
        Identifier<IResolution> newResolution = newWorkItemState.getResolution2();
        IProjectAreaHandle newProject = newWorkItemState.getProjectArea();
        
        //
        // Cache off the old state
        //
        Identifier<IState> oldState = null;
        Identifier<IResolution> oldResolution = null;
        // Defaults to the new project so a creation records the same source and target project
        // area.
        IProjectAreaHandle oldProject = newProject;
        
        //
        // If oldWorkItemState is not null then initialize oldState, oldResolution, and oldProject 
        //
        if (oldWorkItemState != null) {
            oldState = oldWorkItemState.getState2();
            oldResolution = oldWorkItemState.getResolution2();
            oldProject = oldWorkItemState.getProjectArea();
        }
            
        //
        // IF the old and new state or resolution are different then add a new state transition
        //
        if (!sameIdentifier(oldState, newState) || !sameIdentifier(oldResolution, newResolution)) {
            
            // Looked up as a peer without a null check, so this participant requires the work item
            // server to be present.
            IWorkItemServer workItemServer = (IWorkItemServer)auditableServer.getPeer(IWorkItemServer.class);
            
            //
            // Get the workflow information for the new and old work item states
            //
            IWorkflowInfo newWorkflow = workItemServer.findCachedWorkflowInfo(newWorkItemState);
            IWorkflowInfo oldWorkflow = null;
            if (oldWorkItemState != null) {
                oldWorkflow = workItemServer.findCachedWorkflowInfo(oldWorkItemState);
            }
            
            //
            // Create a new state transition object and add it to the new state
            //
            StateTransition transition = ModelFactory.eINSTANCE.createStateTransition();
            Utils.initNew(transition);
            transition.setSourceProjectArea(oldProject);
            transition.setTargetProjectArea(newProject);
            transition.setAction(saveParameter.getWorkflowAction());
            transition.setChangedBy(auditableServer.getUser());
            transition.setTransitionDate(new Timestamp(System.currentTimeMillis()));
            // On creation all source fields are null.
            transition.setSourceWorkflowId(oldWorkflow != null ? oldWorkflow.getIdentifier() : null);
            transition.setSourceState(oldState != null ? oldState.getStringIdentifier() : null);
            transition.setSourceResolution(oldResolution != null ? oldResolution.getStringIdentifier() : null);
            transition.setTargetWorkflowId(newWorkflow != null ? newWorkflow.getIdentifier() : null);
            transition.setTargetState(newState != null ? newState.getStringIdentifier() : null);
            transition.setTargetResolution(newResolution != null ? newResolution.getStringIdentifier() : null);
            
            
            newWorkItemState.getInternalStateTransitions().add(transition);
        }
        
        return Status.OK_STATUS;
    }

    /**
     * Null-aware identifier comparison: two nulls are equal, null and non-null are not.
     */
    private boolean sameIdentifier(Identifier<?> id1, Identifier<?> id2) {
        if (id1 == null) {
            if (id1 == id2) {
                return true;
            }
            return false;
        }
        return id1.equals(id2);
    }

}
