/*
 * Edits the links of one work item for OSLC back-link requests. addLink and removeLink stage
 * reference changes in a references object, and write then saves them together with the work item.
 * The work item and its references are fetched lazily on first need and cached, so every call on
 * one instance works on the same staged set. Each link property is mapped through the attribute
 * registry to a link end point, and only end points that are not item references are accepted.
 */
package com.ibm.team.workitem.service.internal.oslc.resources.itemUpdaters;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.server.linking.BackLinkUpdater;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URI;
import java.util.List;

public class WorkItemBackLinkUpdater extends BackLinkUpdater {

    private final IWorkItemServer fWorkItemServer;
    private final IRepositoryItemService fRepositoryItemService;

    /**
     * Cached work item and its resolved references, filled on first use by getCurrentState and
     * getWorkItemReferences and never reset for this instance.
     */
    private IWorkItem fCurrentState;
    private IWorkItemReferences fWorkItemReferences;

    public WorkItemBackLinkUpdater(IWorkItemHandle workItemHandle, OSLCResourceDescription.ResourceVersion version, IWorkItemServer workItemServer, IRepositoryItemService repositoryItemService) {
        super(workItemHandle, version);

        fWorkItemServer = workItemServer;
        fRepositoryItemService = repositoryItemService;
    }

    public void addLink(Property property, URI target, String comment) throws TeamRepositoryException {
        IEndPointDescriptor endPointDescriptor = getEndPoint(property);
        // The change is only staged; nothing is persisted until write is called.
        getWorkItemReferences().add(endPointDescriptor, IReferenceFactory.INSTANCE.createReferenceFromURI(target, comment));
    }
    
    public void removeLink(Property property, URI target) throws TeamRepositoryException {
        IEndPointDescriptor endPointDescriptor = getEndPoint(property);
        IURIReference reference = IReferenceFactory.INSTANCE.createReferenceFromURI(target);
        // Matching ignores comments, so a link added with any comment is found from its end point
        // and URI alone.
        IReference existingRef = getExistingReference(endPointDescriptor, reference);
        if (existingRef == null) {
          // Removing a link that is not present is an error whose message names the end point, the
          // work item id and the target URI.
          throw new TeamRepositoryException(NLS.bind(Messages.getServerString("WorkitemBackLinkUpdater.BACK_LINK_NOT_FOUND"),
              endPointDescriptor.getDisplayName(), new Object[] { getCurrentState().getId(), target.toString() }));
        }
        getWorkItemReferences().remove(existingRef);        
    }
    
    public void write() throws TeamRepositoryException {
        IWorkItemReferences workItemReferences = getWorkItemReferences();
        // Skips the save when no reference type changed, for example when write is called without
        // a prior addLink or removeLink.
        if (!workItemReferences.getChangedReferenceTypes().isEmpty()) {
            // Saves a working copy of the cached work item together with the staged references in
            // one call.
            fWorkItemServer.saveWorkItem2((IWorkItem) getCurrentState().getWorkingCopy(), workItemReferences, null);
        }
    }
    
    public void revert() throws TeamRepositoryException {

    }
       
    private IEndPointDescriptor getEndPoint(Property property) {
        IAttributeDescriptor linkAttribute = AttributeRegistry.getInstance().getAttributeDescriptor("workItem", property, getVersion());
        // Rejects properties that the registry does not map to a link attribute of the work item
        // type for this resource version.
        if (linkAttribute == null || !(linkAttribute instanceof LinkAttributeDescriptor)) {
            throw new IllegalArgumentException(property.toString());
        }
        IEndPointDescriptor endPointDescriptor = ((LinkAttributeDescriptor) linkAttribute).getEndPointDescriptor();
        // End points that refer to repository items are rejected, so only URI-based links pass
        // through this updater.
        if (endPointDescriptor.isItemReference()) {
            throw new IllegalArgumentException(property.toString());
        }
        return endPointDescriptor;
    }
    
    private IReference getExistingReference(IEndPointDescriptor endPointDescriptor, IReference removedReference) throws TeamRepositoryException {
        IWorkItemReferences workItemReferences = getWorkItemReferences();
        List<IReference> references = workItemReferences.getReferences(endPointDescriptor);
        for (IReference reference : references) {
            if (reference.sameDetailsExcludingCommentAs(removedReference)) {
                return reference;
            }
        }
        return null;
    }

    private IWorkItem getCurrentState() throws TeamRepositoryException {
        if (fCurrentState == null) {
            // Fetches the complete work item once, using the item handle held by the superclass.
            fCurrentState = (IWorkItem) fRepositoryItemService.fetchItem(fItemHandle, IRepositoryItemService.COMPLETE);
        }
        return fCurrentState;
    }
    
    private IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException {
        if (fWorkItemReferences == null) {
            // Resolving needs the current state, so the first call here also triggers the work
            // item fetch.
            fWorkItemReferences = fWorkItemServer.resolveWorkItemReferences(getCurrentState(), null);
        }
        return fWorkItemReferences;
    }

}
