/*
 * Wraps one link reference as an OSLC resource by delegating to a resource chosen once, in the
 * constructor. An item reference whose item type maps to an attribute type and resolves through
 * ResourceHandlerRegistry delegates to that resource. Every other reference falls back to the
 * nested URIReferenceResource, which exposes only the reference's comment, URI and item location.
 * The outer class forwards most calls to the delegate, checking the delegate's interfaces first.
 * It also adds one property of its own, the deliverable collection, built on demand from the
 * link's other end and the configuration management service.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeTypeMapping;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IComplexResource;
import com.ibm.team.workitem.service.internal.oslc.ICompositeResource;
import com.ibm.team.workitem.service.internal.oslc.IReferenceResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("restriction")
public class LinkReferenceResource implements IReferenceResource {

    /**
     * Fallback delegate with no attributes, properties or children; everything it shows comes from
     * the wrapped reference.
     */
    private static class URIReferenceResource extends Resource implements IReferenceResource {
        private final IReference fReference;

        public URIReferenceResource(IReference reference) {
            // No context is available for a bare reference, so only the fixed type string is
            // passed.
            super(null, "reference"); //$NON-NLS-1$
            fReference = reference;
        }

        @Override
        public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {
            return Collections.emptyList();
        }

        @Override
        public List<Property> getProperties() throws TeamRepositoryException, BadRequestException {
            return Collections.emptyList();
        }

        @Override
        public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            return null;
        }

        @Override
        public String getReferenceTitle() {
            return fReference.getComment();
        }

        @Override
        public Location getLocation() throws TeamRepositoryException, BadRequestException {
            // This also covers item references whose type had no mapping or no registered
            // resource, so those still report the item's location.
            if (fReference.isItemReference()) {
                IItemReference itemReference = (IItemReference) fReference;
                if (itemReference.getReferencedItem() != null) {
                    return Location.itemLocation(itemReference.getReferencedItem(), null);
                }
            }
            return null;
        }

        @Override
        public String getTitle() throws TeamRepositoryException, BadRequestException {
            return fReference.getComment();
        }

        @Override
        public URI getURI() {
            // The generated URI may carry square brackets in its query, which URI.create would
            // reject or misread without escaping.
            URI uri = fReference.createURI();
            String query = uri.getQuery();
            if (query != null) {
                // need to replace all '[' and ']' chars in the query part of the generated uri.
                String original = uri.toString();
                // Everything before the first '?' is left as is, so brackets are only escaped from
                // the query onward.
                String escaped = this.replaceReserved(original, original.indexOf('?'));
                return URI.create(escaped);
            }
            return uri;
        }

        private String replaceReserved(String uri, int startPos) {
            StringBuilder builder = new StringBuilder();
            builder.append(uri.substring(0, startPos));
            for (int i = startPos; i < uri.length(); i++) {
                char c = uri.charAt(i);
                switch (c) {
                case '[':
                    builder.append("%5B"); //$NON-NLS-1$
                    break;
                case ']':
                    builder.append("%5D"); //$NON-NLS-1$
                    break;
                default:
                    builder.append(c);
                }
            }
            return builder.toString();
        }

        @Override
        public ICompositeResource update(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
            // A plain reference has no fields to update.
            throw new UnsupportedOperationException();
        }

        @Override
        public IResource getChildResource(Property property, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            return null;
        }

        @Override
        public boolean hasPagedResponse(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
            return false;
        }

    }

    private final IReference fReference;
    private final IResource fDelegate;
    private final IConfigurationManagementProcessService fConfigProcessService;

    public LinkReferenceResource(IReference reference, IConfigurationManagementProcessService configProcessService) {
        fReference = reference;
        // The delegate is fixed here, so a reference's later changes do not alter which resource
        // it delegates to.
        fDelegate = createDelegate(reference);
        fConfigProcessService = configProcessService;
    }

    /**
     * Only an item reference can get a registry resource; a null attribute type or a null registry
     * result drops to the URI fallback.
     */
    private IResource createDelegate(IReference reference) {
        if (reference.isItemReference()) {
            IItemReference itemReference = (IItemReference) reference;
            IItemHandle itemHandle = itemReference.getReferencedItem();
            String attributeType = AttributeTypeMapping.getAttributeType(itemHandle);
            if (attributeType != null) {
                IResource resource = ResourceHandlerRegistry.getInstance().getResource(attributeType, itemHandle);
                if (resource != null) {
                    return resource;
                }
            }
        }
        return new URIReferenceResource(reference);
    }

    @Override
    public List<IAttributeResource> getAttributes() throws TeamRepositoryException, BadRequestException {
        // The URI fallback is not composite, so plain references report no attributes.
        if (fDelegate instanceof ICompositeResource) {
            return ((ICompositeResource) fDelegate).getAttributes();
        }
        return Collections.emptyList();
    }

    @Override
    public List<Property> getProperties() throws TeamRepositoryException, BadRequestException {
        // The delegate's properties are exposed, plus the deliverable property.
        List<Property> properties = new ArrayList<Property>();
        // Properties come from the delegate only if it is itself a reference resource; otherwise
        // the list holds just the deliverable property.
        if (fDelegate instanceof IReferenceResource) {
            properties.addAll(((IReferenceResource) fDelegate).getProperties());
        }
        properties.add(RTCIdentifiers.DELIVERABLE_PROPERTY);
        return properties;
    }

    /**
     * Looks up deliverables for the item at the link's other end under the link's type. Each one
     * is wrapped as a "deliverable" resource, and the result is always a collection, never null.
     */
    private ICollectionResource getDeliverables() throws TeamRepositoryException, BadRequestException {
        // A reference built from request data before it is saved may have no link, and then
        // yields an empty collection.
        IReference otherRef = fReference.getLink() != null ? fReference.getLink().getOtherRef(fReference) : null;
        List<IResource> deliverableResources = new ArrayList<IResource>();
        // An empty collection results when there is no link, the other end is not an item, or no
        // configuration service was supplied to the constructor, which may pass null.
        if (otherRef != null && otherRef.isItemReference() && fConfigProcessService != null) {
            List<IDeliverableHandle> deliverables = fConfigProcessService.getDeliverables(((IItemReference) otherRef).getReferencedItem(),
                    fReference.getLink().getLinkType());
            for (IDeliverableHandle deliverable : deliverables) {
                deliverableResources.add(ResourceHandlerRegistry.getInstance().getResource("deliverable", deliverable)); //$NON-NLS-1$
            }
        }
        // The collection gets no context of its own and carries the "deliverable" type.
        return new SimpleCollectionResource(null, "deliverable", new CollectionResult(deliverableResources)); //$NON-NLS-1$
    }

    @Override
    public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // Attribute children are only available from a composite delegate; otherwise null.
        if (fDelegate instanceof ICompositeResource) {
            return ((ICompositeResource) fDelegate).getChildResource(attribute, parameters);
        }
        return null;
    }

    @Override
    public String getReferenceTitle() {
        // Always the reference's own comment, whereas getTitle asks the delegate and can differ,
        // or be null when the delegate is not a complex resource.
        return fReference.getComment();
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        // A registry delegate that is not a complex resource gives no location, even though the
        // reference itself points at an item.
        if (fDelegate instanceof IComplexResource) {
            return ((IComplexResource) fDelegate).getLocation();
        }
        return null;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        if (fDelegate instanceof IComplexResource) {
            return ((IComplexResource) fDelegate).getTitle();
        }
        return null;
    }

    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        // Cache headers, representation, type and URI are taken straight from the delegate, so a
        // resolved item reference reports the target item's values.
        return fDelegate.getETag();
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return fDelegate.getLastModified();
    }

    @Override
    public int getMaxAge() {
        return fDelegate.getMaxAge();
    }

    @Override
    public IResourceRepresentation getRepresentation(IResourceRequest request) throws UnacceptableMediaTypeException {
        return fDelegate.getRepresentation(request);
    }

    @Override
    public String getType() {
        return fDelegate.getType();
    }

    @Override
    public URI getURI() {
        return fDelegate.getURI();
    }

    @Override
    public ICompositeResource update(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
        // Updates go to the linked item's composite resource; a plain reference cannot be updated
        // and throws.
        if (fDelegate instanceof ICompositeResource) {
            return ((ICompositeResource) fDelegate).update(parameters, store);
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public IResource getChildResource(Property property, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        // The deliverable property is checked before the delegate, so it is always served here.
        // This matches getProperties, which always appends it.
        if (RTCIdentifiers.DELIVERABLE_PROPERTY.equals(property)) {
            return getDeliverables();
        }
        if (fDelegate instanceof ICompositeResource) {
            return ((ICompositeResource) fDelegate).getChildResource(property, parameters);
        }
        return null;
    }

    @Override
    public void delete() throws TeamRepositoryException {
        // A single reference is not deleted through this resource.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasPagedResponse(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        return false;
    }

}
