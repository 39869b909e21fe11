/*
 * The base participant in a save. The list-level handleNotifySave walks the save parameters in
 * order and sends each work item to the per-parameter overload. It records OK for any other item,
 * so the result holds exactly one status per parameter at the same index. The per-parameter
 * overload and handleNotifySaveFailed do nothing here; subclasses override them.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WorkItemSaveParticipant {
    public List<IStatus> handleNotifySave(ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException
    {
        List<IStatus> result = new ArrayList<IStatus>();
        for (ISaveParameter saveParameter : saveOperationParameter.getSaveParameters()) {
            if (saveParameter.getNewState() instanceof IWorkItem) {
                // The auditable common of the operation is cast to the server interface, so
                // subclasses get server-side services such as IWorkItemServer.
                result.add(handleNotifySave((IAuditableServer)saveOperationParameter.getAuditableCommon(), saveParameter));
            }
            else {
                result.add(Status.OK_STATUS);
            }
        }
        return result;
    }

    public IStatus handleNotifySave(IAuditableServer server, ISaveParameter saveParameter) throws TeamRepositoryException {
        return Status.OK_STATUS;
    }

    public void handleNotifySaveFailed(ISaveOperationParameter saveOperationParameter) {
        // participants overwriting this should iterate over the save parameters
        // and check whether any state to be saved is of type specific to this participant
        // e,g, IWorkItem
    }
}
