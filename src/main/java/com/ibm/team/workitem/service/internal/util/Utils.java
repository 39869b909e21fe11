/*
 * Builds the save parameters that the work item service hands to its save operations, plus helpers
 * for development lines, pending item states, web URLs and link markup. computeSaveParameter
 * reuses a parameter already registered with the save operation. Otherwise it loads the full
 * stored item and passes a working copy to createSaveParameter. createSaveParameter chooses an
 * operation id and the process area and development line context according to the kind of item.
 * For work items it relies on findDevelopmentLine. resolveAuditable returns the pending new state
 * of an item that takes part in the same save operation, and asks the repository only when there
 * is none.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.foundation.common.DetectedTextLink;
import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.linkdetection.SimpleWorkItemLinkDetectorContextProvider;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.model.WorkItemReferences;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

public class Utils
{
    /**
     * Returns the save parameter the operation already holds for this handle. If there is none, it
     * builds one for an unchanged working copy of the stored item, with no link changes, no
     * workflow action, no team area and no attachment or extra-parameter changes.
     */
    @SuppressWarnings("unchecked")
    public static ISaveParameter computeSaveParameter(ISaveOperationParameter saveOperationParameter,
            IAuditableHandle auditable) throws TeamRepositoryException {
        ISaveParameter saveParameter = saveOperationParameter.findSaveParameter(auditable);
        if (saveParameter != null) {
            return saveParameter;
        } else {
            IAuditableCommon auditableCommon = saveOperationParameter.getAuditableCommon();
            // A full profile is needed because the working copy becomes the new state, and the old
            // state compared against it is also loaded with a full profile.
            IAuditable oldState = (IAuditable) auditableCommon.resolveAuditable(auditable,
                    ItemProfile.createFullProfile(auditable.getItemType()), null);
            return createSaveParameter(saveOperationParameter, (IAuditable) oldState.getWorkingCopy(),
                    Collections.EMPTY_LIST, Collections.EMPTY_LIST, null, null, Collections.EMPTY_LIST, null,
                    Collections.EMPTY_SET);
        }
    }

    /**
     * Resolves the stored old state and the process context, then wraps everything in a
     * SaveParameter whose operation id depends on the runtime type of newState. Work items,
     * categories, attachments and deliverables each get their own context. Any other auditable
     * gets a null operation id and no process context. The links and team area are used only in
     * the work item and attachment branches.
     */
    public static ISaveParameter createSaveParameter(ISaveOperationParameter saveOperationParameter, IAuditable newState,
            List<ILink> createdLinks, List<ILink> deletedLinks, String workflowAction, ITeamAreaHandle newTeamAreas,
            List<IAttachment> attachments, List<IAttachmentHandle> deletedAttachments,
            Set<String> additionalSaveParameters) throws TeamRepositoryException {

        IAuditableCommon auditableCommon = saveOperationParameter.getAuditableCommon();
        // The peer is looked up once and is used only by the work item branch, to find process
        // areas.
        IWorkItemCommon workItemCommon = (IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class);
        IAuditable oldState = null;
        // A new item has nothing stored yet, so oldState stays null and no old process area or
        // development line is computed.
        if (!newState.isNewItem()) {
            IAuditableHandle handle = (IAuditableHandle) newState.getItemType().createItemHandle(newState.getItemId(),
                    null);
            oldState = (IAuditable) auditableCommon.resolveAuditable(handle,
                    ItemProfile.createFullProfile(newState.getItemType()), null);
        }
        IProjectArea newProjectArea = null;
        IProcessArea oldProcessArea = null;
        IDevelopmentLine oldDevelopmentLine = null;

        if (newState instanceof IWorkItem) {
            // The new and old process areas are looked up separately, so a work item that moved to
            // another team or project gets both contexts.
            IProcessAreaHandle newProcessAreaHandle = workItemCommon.findProcessArea((IWorkItem) newState, null);
            IProcessArea newProcessArea = (IProcessArea) auditableCommon.resolveAuditable(newProcessAreaHandle,
                    ItemProfile.createFullProfile(newProcessAreaHandle.getItemType()), null);
            IDevelopmentLine newDevelopmentLine = findDevelopmentLine(auditableCommon, (IWorkItem) newState,
                    newProcessArea, null);
            if (oldState != null) {
                IProcessAreaHandle oldProcessAreaHandle = workItemCommon.findProcessArea((IWorkItem) oldState, null);
                oldProcessArea = (IProcessArea) auditableCommon.resolveAuditable(oldProcessAreaHandle,
                        ItemProfile.createFullProfile(oldProcessAreaHandle.getItemType()), null);
                oldDevelopmentLine = findDevelopmentLine(auditableCommon, (IWorkItem) oldState, oldProcessArea, null);
            }
            // The cast assumes the auditable common is the server-side implementation, because
            // only that implementation exposes the link service.
            ILinkService linkService = ((IAuditableServer) auditableCommon).getService(ILinkService.class);
            ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
                    .getServiceLibrary(ILinkServiceLibrary.class);
            IReference newWorkItemReference = linkServiceLibrary.referenceFactory().createReferenceToItem(newState);
            // The stored links from the item are combined with the pending created and deleted
            // links, so the references describe the item as it will look after the save.
            ILinkCollection existingLinks = linkServiceLibrary.findLinks(newWorkItemReference)
                    .getAllLinksFromHereOn();
            IWorkItemReferences newReferences = new WorkItemReferences((IWorkItem) newState, existingLinks, createdLinks,
                    deletedLinks);
            return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.operation.workItemSave", newState,
                    newReferences, oldState, workflowAction, newProcessArea, newDevelopmentLine, oldProcessArea,
                    oldDevelopmentLine, attachments, deletedAttachments, additionalSaveParameters);
        } else if (newState instanceof ICategory) {
            // A category has no development line, so its project area stands in as both the new
            // and the old process area.
            newProjectArea = (IProjectArea) auditableCommon.resolveAuditable(
                    ((ICategory) newState).getProjectArea(),
                    ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
            return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.server.saveCategory", newState,
                    null, oldState, null, newProjectArea, null, newProjectArea, null, attachments, deletedAttachments,
                    additionalSaveParameters);
        } else if (newState instanceof IAttachment) {
            // When a team area is given, the attachment is saved under the work item save
            // operation in that team area's context. Otherwise it uses its own operation with only
            // the project area.
            if (newTeamAreas != null) {
                ITeamArea newTeamArea = (ITeamArea) auditableCommon.resolveAuditable(newTeamAreas,
                        ItemProfile.createFullProfile(ITeamArea.ITEM_TYPE), null);
                // This fails if the team area belongs to a different project area than the
                // attachment.
                Assert.isTrue(newTeamArea.getProjectArea().sameItemId(((IAttachment) newState).getProjectArea()));
                IDevelopmentLine developmentLine = auditableCommon.getDevelopmentLine(newTeamArea, null);
                // The old and new contexts are set to the same team area and development line,
                // because an attachment cannot move between them.
                oldProcessArea = newTeamArea;
                oldDevelopmentLine = developmentLine;
                return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.operation.workItemSave",
                        newState, null, oldState, null, oldProcessArea, oldDevelopmentLine, oldProcessArea,
                        oldDevelopmentLine, attachments, deletedAttachments, additionalSaveParameters);
            } else {
                newProjectArea = (IProjectArea) auditableCommon.resolveAuditable(
                        ((IAttachment) newState).getProjectArea(),
                        ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
                return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.server.saveAttachment",
                        newState, null, oldState, null, newProjectArea, null, newProjectArea, null, attachments,
                        deletedAttachments, additionalSaveParameters);
            }
        } else if (newState instanceof IDeliverable) {
            newProjectArea = (IProjectArea) auditableCommon.resolveAuditable(
                    ((IDeliverable) newState).getProjectArea(),
                    ItemProfile.createFullProfile(IProjectArea.ITEM_TYPE), null);
            return new SaveParameter(saveOperationParameter, "com.ibm.team.workitem.server.saveDeliverable", newState,
                    null, oldState, null, newProjectArea, null, newProjectArea, null, attachments, deletedAttachments,
                    additionalSaveParameters);
        } else {
            // This branch covers any other auditable type. It has no operation id and no process
            // context, but the attachments and extra parameters still pass through.
            return new SaveParameter(saveOperationParameter, null, newState, null, oldState, null,
                    null, null, null, null, attachments, deletedAttachments, additionalSaveParameters);
        }
    }

    /**
     * Returns the development line of the work item's target iteration if it has one. Otherwise it
     * uses the team area's development line, or the project area's default line. It returns null
     * when no target line applies and the handle is neither a team nor a project area, for example
     * when it is null.
     */
    public static IDevelopmentLine findDevelopmentLine(IAuditableCommon auditableCommon, IWorkItem workItem,
            IProcessAreaHandle processArea, IProgressMonitor progress) throws TeamRepositoryException
    {
        IDevelopmentLine developmentLine = null;

        if (workItem.getTarget() != null) {
            IIteration iteration = (IIteration) auditableCommon.resolveAuditable(workItem.getTarget(),
                    ItemProfile.ITERATION_DEFAULT, progress);
            IDevelopmentLineHandle developmentLineHandle = iteration.getDevelopmentLine();
            // A target iteration with no development line falls through to the process-area lookup
            // instead of returning null.
            if (developmentLineHandle != null) {
                return (IDevelopmentLine) auditableCommon.resolveAuditable(developmentLineHandle,
                        ItemProfile.createFullProfile(developmentLineHandle.getItemType()), progress);
            }
        }
        if (processArea instanceof ITeamAreaHandle) {
            developmentLine = auditableCommon.getDevelopmentLine((ITeamAreaHandle) processArea, progress);
        } else if (processArea instanceof IProjectAreaHandle) {
            developmentLine = auditableCommon.findDefaultDevelopmentLine((IProjectAreaHandle) processArea, progress);
        }
        return developmentLine;
    }

    /**
     * Prefers the new state recorded in the same save operation, so callers see pending changes to
     * other items saved together with this one. Only when the handle is not part of the operation
     * does it read from the server with the given profile.
     */
    public static IAuditable resolveAuditable(IAuditableServer auditableServer,
            ISaveOperationParameter opParams, IAuditableHandle handle, ItemProfile profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ISaveParameter saveParams = opParams.findSaveParameter(handle);
        IAuditable auditable;
        if (saveParams != null)
            auditable = saveParams.getNewState();
        else
            auditable = auditableServer.resolveAuditable(handle, profile, monitor);
        return auditable;
    }

    /**
     * Returns null for a null address. Otherwise it builds the named location URL, or uses the
     * common utility's web UI URL when the named location throws IllegalStateException.
     */
    public static String createWebUIURL(IWorkItem workItem, String repositoryAddress) throws URISyntaxException {
        if (repositoryAddress == null) {
            return null;
        }
        // Only one trailing slash is removed, so an address ending in two slashes still keeps one.
        if (repositoryAddress.endsWith("/")) {
            repositoryAddress = repositoryAddress.substring(0, repositoryAddress.length() - 1);
        }

        try {
            return createNamedURL(workItem, repositoryAddress);
        } catch (IllegalStateException e) {
            return com.ibm.team.workitem.common.internal.util.Utils.getWebUIUrl(repositoryAddress, workItem);
        }
    }

    /**
     * Builds a throwaway work item that holds only the id, so the named URL can be formed from a
     * number alone.
     */
    public static String createNamedURL(int id, String repositoryAddress) {
        WorkItem workItem = (WorkItem) IWorkItem.ITEM_TYPE.createItem();
        workItem.setId(id);
        return createNamedURL(workItem, repositoryAddress);
    }

    public static String createNamedURL(IWorkItem workItem, String repositoryAddress) {
        Location loc = Location.namedLocation(workItem, repositoryAddress);
        return loc.toAbsoluteUri().toString();
    }

    /**
     * Returns the XML text of the string, with detected links replaced through the markup utility.
     * When the work item is null or nothing is detected, the text is returned unchanged.
     */
    public static String insertLinks(XMLString xmlString, LinkDetector linkDetector, IWorkItem workItem,
            String repositoryuri) {
        String result = xmlString.getXMLText();
        if (workItem != null) {
            List<DetectedTextLink> detectedLinks;
            // The detector is shared and keeps its context between calls. Setting the context and
            // matching under one lock keeps a concurrent caller from matching against this item's
            // context or replacing it midway.
            synchronized (linkDetector) {
                URI uri = Location.itemLocation(workItem, repositoryuri).toAbsoluteUri();
                linkDetector.setContext(new SimpleWorkItemLinkDetectorContextProvider(uri, workItem.getProjectArea()));
                detectedLinks = linkDetector.match(xmlString);
            }
            if (!detectedLinks.isEmpty())
                result = MarkupUtil.replaceLinks(result, detectedLinks, null);
        }
        return result;
    }
}
