package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class ContributorResource extends ItemResource<IContributor> {

    private final IContributorService fContributorService;

    private URI fURI;

    public ContributorResource(ResourceContext context, IContributorService contributorService, IRepositoryItemService itemService) {
        super(context, IContributor.ITEM_TYPE, "contributor", itemService); //$NON-NLS-1$
        fContributorService= contributorService;
    }

    @Override
    public IAuditableHandle getItemHandle() throws TeamRepositoryException, BadRequestException {
        // The path parameter is either a contributor UUID or a user id.
        String param= getPathParameter();

        // If not looking for a UUID, get by user ID
        if (!RestUtils.isUUID(param)) {
            return fContributorService.fetchContributorByUserId(param);
        }

        // Get by UUID, either this is just a parameter or has been cached in the resource parent chain
        return super.getItemHandle();
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        String pid= attribute.getDescriptor().getPublicIdentifier();

        // Special handling. Return IContent resource directly for producing the photo
        // source of the pid IS NOT the same as the target type
        // However the IContributor model is "odd" in that it does not
        // maintain a bidirectional relationship with IContributorDetails.
        if ("photo".equals(pid)) { //$NON-NLS-1$
            // No details, then no image
            IContributor contributor= findItem();
            // Without details there is no photo, so no child resource is returned.
            if (contributor.getDetails() == null)
                return null;

            // The photo lives on IContributorDetails, so the full details item is fetched before
            // handing its photo to the "content" handler.
            IContributorDetails details= (IContributorDetails) getItemService().fetchItem(contributor.getDetails(), IRepositoryItemService.COMPLETE);
            return ResourceHandlerRegistry.getInstance().getResource("content", details.getPhoto()); //$NON-NLS-1$
        }

        // Special handling. Present the email address as a mailto:<address> to indicate this is
        // an external resource.
        if ("emailAddress".equals(pid)) { //$NON-NLS-1$
            String email= String.format("mailto:%s", encodeSafeUri(findItem().getEmailAddress())); //$NON-NLS-1$
            return getResource(attribute, email);
        }

        return super.getChildResource(attribute, parameters);
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return findItem().getName();
    }

    @Override
    public URI getURI() {

        // The URI is computed once and cached; a URISyntaxException leaves it null and null is
        // returned.
        if (fURI == null) {
            try {
                // Use the defined format
                fURI= new URI(fContributorService.getURIForContributor(findItem()));
            } catch (URISyntaxException e) {
            } catch (TeamRepositoryException e) {
                throw new IllegalArgumentException(e);
            } catch (BadRequestException e) {
                throw new IllegalArgumentException(e);
            }
        }

        return fURI;
    }

    /**
     * Falls back to returning the address unencoded if UTF-8 encoding is reported unsupported.
     */
    private String encodeSafeUri(String address) {

        try {
            // Replace '+' (an encoded ' ') with '%20'
            return URLEncoder.encode(address, "UTF-8").replace("+", "%20"); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$
        } catch (UnsupportedEncodingException ex) {
            // Continue. Try passing through unencoded
        }

        return address;
    }
}
