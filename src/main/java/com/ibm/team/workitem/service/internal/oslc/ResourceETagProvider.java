package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemETagProvider;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeTypeMapping;

import javax.servlet.http.HttpServletRequest;

/**
 * IItemETagProvider that gets the ETag from the IResourceRepresentation, if one can be found for the item. It retrieves the
 * IResourceRepresentation by looking up the IResource for the IItem.
 * 
 * @see com.ibm.team.repository.service.IItemETagProvider
 */
public abstract class ResourceETagProvider extends AbstractService implements IItemETagProvider {

    @Override
    public String getETagForResponse(HttpServletRequest request, IItem item) throws TeamRepositoryException {
        return getETag(request, item, true);
    }

    @Override
    public String getETagForRequest(HttpServletRequest request, IItem item) throws TeamRepositoryException {
        return getETag(request, item, false);
    }
    
    private String getETag(HttpServletRequest request, IItem item, boolean create) throws TeamRepositoryException {
        // The item's state id is the fallback ETag when no resource, representation or
        // representation ETag is available.
        String etag = ResourceUtils.quoteEtag(item.getStateId().getUuidValue());
        try {
            // clear cache to ensure representations of IItems are not reused across
            // separate etag lookups
            RequestCache.clearCache();
            String attributeType = AttributeTypeMapping.getAttributeType(item);
            IResource resource = (attributeType != null) ? ResourceHandlerRegistry.getInstance().getResource(attributeType, item) : null;
            if (resource != null) {
                ResourceRequest resourceRequest = new ResourceRequest(request);
                // For responses the resource builds its own representation. For requests the
                // representation is chosen from the registry by the request body's content type.
                IResourceRepresentation representation = create ? resource.getRepresentation(resourceRequest) : ResourceRepresentationRegistry.getInstance().getRepresentation(resource, resourceRequest, resourceRequest.getBodyContentType());
                String result = representation.getETag();
                if (result != null) {
                    etag = result;
                }
            }
        } catch (BadRequestException e) {
            // BadRequestException is not a TeamRepositoryException, so it is wrapped to fit this
            // method's signature.
            throw new RequestFailedException(e);
        } finally {
            RequestCache.clearCache();
        }
        return etag;
    }
}
