/*
 * Represents a set of attachments in one of two modes. Built with only services, it acts as a
 * general attachment collection: listing delegates to the ItemCollectionResource query, and
 * createResource makes new attachments in a project area. Built with a work item, it lists
 * children by following that work item's attachment references instead. Each reference is turned
 * into a resource through the ResourceHandlerRegistry.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Resources for a collection of attachments. May be the attachments of a work
 * item or a general collection to create attachments into.
 */
public class AttachmentCollectionResource extends ItemCollectionResource {

    /**
     * Used both to create attachments and to resolve a work item's references.
     */
    private final IWorkItemCommon fWorkItemCommon;
    /**
     * Null for the general collection and set only by the work-item constructor; whether it is set
     * decides how getChildResources lists children.
     */
    private IWorkItemHandle fWorkItem;

    public AttachmentCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon,
            IQueryCommon queryCommon) {
        super(context, IAttachment.ITEM_TYPE, "attachment", Messages //$NON-NLS-1$
                .getClientString("AttachmentCollectionResource.TITLE_ATTACHMENTS"), //$NON-NLS-1$
                workItemCommon.getAuditableCommon(), queryCommon);
        fWorkItemCommon = workItemCommon;
    }

    /**
     * Passes a null query service because listing with a work item never reaches the superclass
     * query. Assert.isNotNull rejects a null work item with an assertion failure.
     */
    public AttachmentCollectionResource(ResourceContext context, IWorkItemHandle workItem,
            IWorkItemServer workItemServer) {
        this(context, workItemServer, null);
        Assert.isNotNull(workItem);
        this.fWorkItem = workItem;
    }

    @Override
    public List<IResource> getChildResources(RequestParameters parameters)
            throws TeamRepositoryException, BadRequestException {
        if (fWorkItem == null) {
            return super.getChildResources(parameters);
        } else {
            ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
            IResource resource;
            List<IResource> resources = new ArrayList<IResource>();
            // Each reference under the ATTACHMENT end point is resolved to its target and mapped
            // to a resource. References for which the registry yields no resource are dropped, so
            // the result may be shorter than the reference list.
            IWorkItemReferences references = fWorkItemCommon.resolveWorkItemReferences(fWorkItem,
                    null);
            List<IReference> attachmentReferences = references
                    .getReferences(WorkItemEndPoints.ATTACHMENT);
            for (IReference reference : attachmentReferences) {
                resource = registry.getResource(reference.resolve());
                if (resource != null) {
                    resources.add(resource);
                }
            }
            return resources;
        }
    }

    @Override
    public IResource createResource(RequestParameters parameters, boolean store)
            throws TeamRepositoryException, BadRequestException {

        // The request parameters are mapped onto attachment attributes to read the project area
        // that will own the new attachment.
        MappedParameters mapped = new MappedParameters(parameters, getMapping(), getType(),
                getContext().getRepositoryURL());
        IProjectAreaHandle projectAreaHandle = mapped.getProjectArea(true);

        // The new attachment is wrapped as a resource. When that resource is a Resource, the same
        // parameters are applied through updateResource, which saves only if store is true.
        IAttachment attachment = fWorkItemCommon.createAttachment(projectAreaHandle, null);
        IResource resource = ResourceHandlerRegistry.getInstance().getResource(attachment);

        if (resource instanceof Resource)
            return ((Resource) resource).updateResource(parameters, store);
        return resource;
    }
}
