/*
 * Wraps a work item save as an advisable operation so process advice can run around it. The
 * constructor registers the save parameter as the operation data, and the save's new process area
 * and development line as the operation's context. run hands the save to the work item service and
 * keeps the result for getResult, which is null until run has finished. The action ids per process
 * area are computed at most once into fActions, and that map is shared by the primary and
 * secondary action queries.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.rcp.dto.SaveResultDTO;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.Collection;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class WorkItemTeamAreaOperation extends AdvisableOperation {

    private WorkItemRepositoryService fWorkItemService;
    private ISaveParameter fSaveParameter;
    private IStatus fPreparationStatus;
    
    /**
     * Maps each process area to the action ids this save triggers there. It stays null until first
     * asked for, then SaveActionCalculator.determineActions2 fills it and the same map is reused.
     */
    private ItemHandleAwareHashMap<IProcessArea,Set<String>> fActions;
    /**
     * Stays null until run has completed the save.
     */
    private SaveResultDTO fSaveResult;

    public WorkItemTeamAreaOperation(WorkItemRepositoryService workItemService, ISaveParameter saveParameter, IStatus preparationStatus) {
        super(saveParameter.getOperationId(), saveParameter, saveParameter.getNewProcessArea(), saveParameter.getNewDevelopmentLine() );
        fWorkItemService = workItemService;
        fSaveParameter = saveParameter;
        fPreparationStatus = preparationStatus;
    }
    
    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
        // The behavior configuration is not used; the save is delegated to the work item service
        fSaveResult= fWorkItemService.plainSave(fSaveParameter, fPreparationStatus);
        // No report is produced; the save outcome is read later through getResult.
        return null;
    }
    
    public String[] getActions() throws TeamRepositoryException {
        return getActions(fSaveParameter.getNewProcessArea());
    }

    @Override
    public IProcessArea[] getSecondaryProcessAreas() {
        // Lazy fill; this is the same computation as in getActions, so whichever method runs first
        // fills the shared map.
        if (fActions == null) {
            try {
                IAuditableServer auditableServer = (IAuditableServer) fWorkItemService.getService(IAuditableServer.class);
                fActions = SaveActionCalculator.determineActions2(auditableServer, fSaveParameter);
            } catch (TeamRepositoryException x) {
                // This method cannot throw the checked exception, so a lookup failure escapes
                // unchecked.
                throw new RuntimeException(x);
            }
        }
        // Copies the keys so removing the primary area below leaves fActions intact.
        Set<IProcessArea> set=new ItemHandleAwareHashSet((Collection) fActions.keySet());
        // For actions in areas A (new area) and B, only B is returned as secondary.
        set.remove(fSaveParameter.getNewProcessArea());
        return set.toArray(new IProcessArea[set.size()]);
    }

    public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
        return getActions(secondaryArea);
    }
    
    private String[] getActions(IProcessArea area) throws TeamRepositoryException {
        if (fActions == null) {
           IAuditableServer auditableServer = (IAuditableServer) fWorkItemService.getService(IAuditableServer.class);
           fActions = SaveActionCalculator.determineActions2(auditableServer, fSaveParameter);
        }
        Set<String> set=fActions.get(area);
        // An area with no recorded actions gets an empty array rather than null.
        return (set != null) ? set.toArray(new String[set.size()]) : new String[0]; 
    }
    
    public SaveResultDTO getResult() {
        return fSaveResult;
    }
}
