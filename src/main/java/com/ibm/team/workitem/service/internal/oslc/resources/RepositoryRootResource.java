/*
 * Represents the repository root item as an OSLC resource. It resolves the root through the
 * repository item service and adds two computed attributes. The "authenticatedUser" attribute
 * becomes the contributor resource of the current user. The "publicUri" attribute becomes a URI
 * resource for the repository's public URI. Every other attribute, and the title, comes from the
 * base ItemResource and the resolved root item.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.net.URI;

public class RepositoryRootResource extends ItemResource<IRepositoryRoot> {
    /**
     * Internal identifier of the attribute answered with the current user's contributor resource.
     */
    private static final String AUTH_USER = "authenticatedUser";
    /**
     * Internal identifier of the attribute answered with the repository's public URI.
     */
    private static final String PUBLIC_URI = "publicUri";
    public static final String HANDLER_ID = "com.ibm.team.workitem.resourceHandler.repository";
    /**
     * Source of both the current user and the public repository URI for the custom attributes.
     */
    private final IAuditableCommon fAuditableCommon;
    
    public RepositoryRootResource(ResourceContext context, IRepositoryItemService itemService, IAuditableCommon auditableCommon) {
        super(context, IRepositoryRoot.ITEM_TYPE, "repository", itemService);
        fAuditableCommon = auditableCommon;
    }

    @Override
    protected IRepositoryRoot resolveItem() throws BadRequestException, TeamRepositoryException {
        // Needs no request data, because the repository has a single root item.
        return getItemService().getRepositoryRoot();
    }

    @Override
    protected Object getCustomValue(final IAttributeDescriptor attributeDescriptor) throws TeamRepositoryException, BadRequestException {
        if (AUTH_USER.equals(attributeDescriptor.getInternalIdentifier())) {
            // Looks up the "contributor" resource for the user that fAuditableCommon reports as
            // current.
            return ResourceHandlerRegistry.getInstance().getResource("contributor", fAuditableCommon.getUser());
        } else if (PUBLIC_URI.equals(attributeDescriptor.getInternalIdentifier())) {
            final String publicUri = fAuditableCommon.getPublicRepositoryURI();
            // When no public URI is set the attribute value is null. Otherwise the string is
            // parsed with URI.create, which throws IllegalArgumentException if the string is not a
            // valid URI.
            return publicUri != null ? new URIResource(URI.create(publicUri)) : null;
        } else {
            // Any other attribute identifier is left to the base class.
            return super.getCustomValue(attributeDescriptor);
        }
    }
    
    /**
     * Returns the title of the repository root.
     * 
     *  The current implementation uses the name of the repository root.
     */
    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        // findItem supplies the root item that resolveItem returns.
        return findItem().getName();
    }
}
