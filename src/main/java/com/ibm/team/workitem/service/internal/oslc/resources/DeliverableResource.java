/*
 * Exposes a deliverable item as a navigable resource: the item handle and lookup come from
 * ItemResource, and this class decides what each child attribute request resolves to. Link
 * attributes become a link-collection resource that receives the link, auditable and
 * configuration-management services held here. The access-context property becomes a URI resource
 * built from the project area of the loaded deliverable. Every other attribute falls back to the
 * superclass, and the title and location are derived from the same item.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;

public class DeliverableResource extends ItemResource<IDeliverable> {
    private final ILinkService                          fLinkService;
    private final IAuditableServer                      fAuditableServer;
    private final IConfigurationManagementProcessService fConfigProcessService;
    private final IProcessServerService                 fProcessServerService;

    public DeliverableResource(ResourceContext context, IRepositoryItemService itemService, ILinkService linkService, IAuditableServer auditableServer,
            IConfigurationManagementProcessService configProcessService, IProcessServerService processServerService) {
        // Registers the deliverable item type and the attribute type name "deliverable" with the
        // item-resource base. Three of the stored services are only handed on to link-collection
        // children; the process service is used to look up the access context.
        super(context, IDeliverable.ITEM_TYPE, "deliverable", itemService); //$NON-NLS-1$
        this.fLinkService                          = linkService;
        this.fAuditableServer                      = auditableServer;
        this.fConfigProcessService                 = configProcessService;
        this.fProcessServerService                 = processServerService;
    }

    @Override
    public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        IAttributeDescriptor attribute = attributeResource.getDescriptor();
        // Link descriptors are checked first, so a link attribute never reaches the property
        // comparison below; the child context is named after the descriptor's reference name.
        if (attribute instanceof LinkAttributeDescriptor) {
            LinkAttributeDescriptor descriptor = (LinkAttributeDescriptor) attributeResource.getDescriptor();
            return new DeliverableLinkCollectionResource(getContext().createChildContext(descriptor.getReferenceName()), this, descriptor, fLinkService, fAuditableServer,
                    fConfigProcessService);
        }
        // The property is looked up for the OSLC version of this request before it is compared
        // with the access-context identifier.
        Property property = attribute.getProperty(parameters.getOSLCVersion());
        if (OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property)) {
            // Loads the deliverable through findItem to read its project-area UUID, which the
            // process service maps to an access-context URI string; URI.create throws
            // IllegalArgumentException if that string is not a valid URI.
            URI accUri = URI.create(fProcessServerService.getAccUriForProject(findItem().getProjectArea().getItemId().getUuidValue()));
            return new URIResource(accUri);
        }
        return super.getChildResource(attributeResource, parameters);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        // The title is the deliverable's name, so the item has to be resolved.
        return findItem().getName();
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        // The location is built from the handle alone, with null as the second argument, so the
        // item itself need not be fetched.
        return Location.itemLocation(getItemHandle(), null);
    }
}
