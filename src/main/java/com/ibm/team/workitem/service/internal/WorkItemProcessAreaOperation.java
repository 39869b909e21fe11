/*
 * Wraps a work item save as an advisable process operation so process advice can run around it.
 * The map of process areas to action ids decides which actions are reported for the primary area,
 * which is the save parameter's new process area, and for every other area in the map. run
 * performs the save through the repository service's plainSave and keeps the result, so getResult
 * returns null until run has completed.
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

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class WorkItemProcessAreaOperation extends AdvisableOperation {

    /**
     * Action ids per process area; the entry for the save parameter's new process area supplies
     * the primary actions, and every other key is reported as a secondary area.
     */
    private final ItemHandleAwareHashMap<IProcessArea, Set<String>>  fActions;

    private final WorkItemRepositoryService  fWorkItemService;
    private final ISaveParameter             fSaveParameter;
    private final IStatus                    fPreparationStatus;
    /**
     * Set only by run, so it stays null until the operation has been run.
     */
    private SaveResultDTO                    fSaveResult;

    public WorkItemProcessAreaOperation(ItemHandleAwareHashMap<IProcessArea, Set<String>> actions, WorkItemRepositoryService workItemService, ISaveParameter saveParameter, IStatus preparationStatus) {
        super(saveParameter.getOperationId(),
                saveParameter,
                saveParameter.getNewProcessArea(),
                saveParameter.getNewDevelopmentLine());
        fWorkItemService = workItemService;
        fSaveParameter = saveParameter;
        fPreparationStatus = preparationStatus;
        fActions = actions;
    }

    @Override
    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
            throws TeamRepositoryException {
        fSaveResult = fWorkItemService.plainSave(fSaveParameter, fPreparationStatus);
        // No operation report is produced; the outcome of the save is exposed through getResult
        // instead.
        return null;
    }

    @Override
    public String[] getActions() throws TeamRepositoryException {
        return getActions(fSaveParameter.getNewProcessArea());
    }

    @Override
    public IProcessArea[] getSecondaryProcessAreas() {
        // Works on a copy of the keys so that removing the primary area leaves fActions unchanged.
        Set<IProcessArea> set = new ItemHandleAwareHashSet<IProcessArea>(fActions.keySet());
        set.remove(fSaveParameter.getNewProcessArea());
        return set.toArray(new IProcessArea[set.size()]);
    }

    @Override
    public String[] getSecondaryActions(IProcessArea secondaryArea)
            throws TeamRepositoryException {
        return getActions(secondaryArea);
    }

    public SaveResultDTO getResult() {
        return fSaveResult;
    }

    private String[] getActions(IProcessArea area) throws TeamRepositoryException {
        Set<String> result = fActions.get(area);
        // An area with no entry in the map yields an empty array rather than null.
        return result != null ? result.toArray(new String[result.size()]) : new String[0];
    }

}
