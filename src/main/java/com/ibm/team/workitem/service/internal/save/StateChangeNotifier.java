/*
 * Publishes a change event after a save when the work item's workflow state has changed or the
 * item has just been created. run compares the old and new state ids and builds a slash-delimited
 * description of the form old state, old resolution, arrow, new state, new resolution.
 * getResolution fills in a resolution name only when the workflow lists that resolution for the
 * state. fireChangeEvent stores the event only when both required services exist and the new
 * process area is a team area.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;
import com.ibm.team.workitem.service.IWorkItemServer;

import org.eclipse.osgi.util.NLS;

public class StateChangeNotifier extends AbstractService
        implements IWorkItemPostSaveParticipant {

    public static final String PARTICIPANT_ID = "com.ibm.team.workitem.StateChangeNotifier"; //$NON-NLS-1$

    /**
     * Category set on each fired event, so consumers can select state-change events.
     */
    public static final String ID_STATE_CHANGED_EVENT_CATEGORY =  "com.ibm.team.workitem.event.stateChanged"; //$NON-NLS-1$
    
    public void run(ISaveParameter saveParameter) throws TeamRepositoryException {
        IWorkItem newWorkItem = (IWorkItem)saveParameter.getNewState();
        IWorkItem oldWorkItem = (IWorkItem)saveParameter.getOldState();
        
        IWorkItemServer service = (IWorkItemServer)getService(IWorkItemServer.class);
        if (service != null) {
            IWorkflowInfo workflowInfo = service.findCachedWorkflowInfo(newWorkItem);
            if (workflowInfo != null) {
                String changeDescription = null;
                
                Identifier<IState> newState = newWorkItem.getState2();
                
                if (oldWorkItem != null) {
                    Identifier<IState> oldState = oldWorkItem.getState2();
                    // An event is due when the state id differs or a state appears where none
                    // existed; if both states are null, nothing is fired.
                    if ((oldState != null && !oldState.equals(newState)) ||
                        (oldState == null && newState != null)) {
                     
                        String oldRes = getResolution(workflowInfo, oldState, oldWorkItem.getResolution2()); 
                        String newRes = getResolution(workflowInfo, newState, newWorkItem.getResolution2());
                        
                        // Moving from New with no resolution to Resolved with Fixed gives
                        // "/New//->/Resolved/Fixed/".
                        changeDescription = NLS.bind("/{0}/{1}/->/{2}/{3}/", new Object[] { workflowInfo.getStateName(oldState),  oldRes, workflowInfo.getStateName(newState), newRes }); //$NON-NLS-1$
                    } 
                } else {
                    String newRes = getResolution(workflowInfo, newState, newWorkItem.getResolution2());
                    // On creation the old segments are empty, so a new item in state New gives
                    // "///->/New//".
                    changeDescription = NLS.bind("///->/{0}/{1}/", workflowInfo.getStateName(newState), newRes); //$NON-NLS-1$
                }
                
                // Stays null when the state is unchanged, so a change of resolution alone fires no
                // event.
                if (changeDescription != null) {
                    fireChangeEvent(saveParameter, changeDescription);
                }
            }
        }
        
        
    }

    
    private static String getResolution(IWorkflowInfo workflowInfo, Identifier<IState> stateId, Identifier<IResolution> resolutionId) {
        Identifier[] stateResolutions = workflowInfo.getStateResolutionIds(stateId);
        // A resolution not listed for the state yields an empty segment, so a stale resolution is
        // never shown.
        if (contains(stateResolutions, resolutionId)) {
            return workflowInfo.getResolutionName(resolutionId);
        }
        return ""; //$NON-NLS-1$
    }
    private static boolean contains(Identifier<IResolution>[] array, Identifier<IResolution> x) {
        for (int i = 0; i < array.length; i++) {
            if (equals(x,array[i])) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean equals(Identifier<IResolution> left, Identifier<IResolution> right) {
        // Two null identifiers count as equal, so a null resolution matches a null entry in the
        // state's list.
        if (left == right || (left != null && left.equals(right))) {
            return true;
        }
        return false;
    }
    
    private void fireChangeEvent(ISaveParameter saveParameter, String description) throws TeamRepositoryException{
        IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
        IChangeEventService changeService = (IChangeEventService)getService(IChangeEventService.class);
        // Items whose new process area is not a team area produce no event, even when a
        // description was built.
        if (processService != null && changeService != null && saveParameter.getNewProcessArea() instanceof ITeamAreaHandle) {
        	// Every event field is taken from the new state and the new process area.
        	IChangeEvent event = IChangeEvent.FACTORY.newInstance(saveParameter.getNewState());
        	event.setCategory(ID_STATE_CHANGED_EVENT_CATEGORY);
        	event.setDescription(description);
        	event.setItem(saveParameter.getNewState());
        	event.setContextId(saveParameter.getNewState().getContextId());
            event.setProcessArea(saveParameter.getNewProcessArea());
        	changeService.save(event);
        }
    }
}
