/*
 * Creates or updates a work item on the server and saves it. It reuses the builder's existing
 * artifact, or creates a new item of the configured type in the project area. Fields, links and
 * attachments are then applied, a workflow action is chosen from the in-progress and resolved
 * flags, and the item is saved with optional save parameters. An error status from the save
 * becomes a TeamRepositoryException; otherwise the item is fetched again and returned.
 */
package com.ibm.team.workitem.service.internal.setup.builders;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.builders.BuildContext;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemBuilder;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public class ServerWorkItemBuilder extends WorkItemBuilder {

    public ServerWorkItemBuilder(IArtifactBuilderContext context) {
        super(context);
    }

    @Override
    protected IWorkItem createWorkItem(BuildContext saveContext) throws TeamRepositoryException {
        IWorkItemServer workItemService = (IWorkItemServer) getContext().getLibrary(IWorkItemServer.class);
        IWorkItem workItem = null;
        if (artifactExists()) {
            workItem = (IWorkItem) artifact(IWorkItem.ITEM_TYPE);
        } else {
            // The project area comes from the builder's PROJECT_AREA value, with the save
            // context's project area property passed as the second argument.
            workItem = workItemService.createWorkItem2(workItemService.findWorkItemType((IProjectAreaHandle) getBuilderValue(PROJECT_AREA, (IProjectArea) saveContext.getProperty(BuildContext.PROJECT_AREA)),
                    (String) getBuilderValue(TYPE), null));
        }
        workItem = setWorkItemFields(workItem, saveContext);
        // References are resolved after the fields are set, so the links and attachments added
        // below are collected on them and saved together with the item.
        IWorkItemReferences workItemReferences = workItemService.resolveWorkItemReferences(workItem, null);
        addLinks(workItemReferences, buildLinks(saveContext));
        addAttachments(workItemReferences, buildAttachments(saveContext));
        IWorkflowInfo workflowInfo = workItemService.findWorkflowInfo(workItem, null);
        // When both flags are set, the resolved check below runs second and overwrites the action
        // chosen here, unless the workflow has no resolve action.
        if (isBuilderValueSet(IN_PROGRESS) && (Boolean) getBuilderValue(IN_PROGRESS)) {
            if (workflowInfo != null) {
                Identifier[] actions = workflowInfo.getAllActionIds();
                // The first action whose result state is in that group wins; the loop breaks
                // there, so later matching actions are ignored.
                for (Identifier<IWorkflowAction> action : actions) {
                    // 4 is the in-progress state group
                    if (workflowInfo.stateGroupContains(4, workflowInfo.getActionResultState(action))) {
                        setBuilderValue(WORKFLOW_ACTION, action.getStringIdentifier());
                        break;
                    }
                }
            }
        }

        if (isBuilderValueSet(RESOLVED) && (Boolean) getBuilderValue(RESOLVED)) {
            if (workflowInfo != null) {
                Identifier<IWorkflowAction> resolveActionId = workflowInfo.getResolveActionId();
                if (resolveActionId != null) {
                    setBuilderValue(WORKFLOW_ACTION, resolveActionId.getStringIdentifier());
                }
            }
        }
        // Save parameters are copied into a new set; without SAVE_PARAMS an empty set is passed.
        Set<String> saveParameters = (isBuilderValueSet(SAVE_PARAMS)) ? new HashSet<String>(
                (Collection<String>) getBuilderValue(SAVE_PARAMS)) : Collections.<String> emptySet();
        IStatus status = workItemService.saveWorkItem3(workItem, workItemReferences, (String) getBuilderValue(WORKFLOW_ACTION), saveParameters);
        // Only an error status aborts; a warning or info status still lets the method return the
        // saved item.
        if (status.matches(IStatus.ERROR)) {
            throw new TeamRepositoryException(status.getMessage());
        }
        return fetchWorkItem(workItem);
    }

}
