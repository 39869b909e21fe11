package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.Path;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A base class for resources which provide a collection of link references,
 * which are ultimately exposed as properties on some parent work item. It is
 * assumed that the resource URIs for this resource will always be in the form
 * of some parent resource URI, with a suffix of the property that is exposed.
 * <p>
 * This subclass is responsible for accessing the specific link data to provide
 * the current set of link references, and update the link data in the case
 * where the reference data is modified or deleted.
 * </p>
 */
@SuppressWarnings("restriction")
public abstract class LinkCollectionResource<T extends IResource> extends Resource implements ICollectionResource {

    private final LinkAttributeDescriptor fAttribute;
    private final T fParent;
    private final IConfigurationManagementProcessService fConfigProcessService;

    public LinkCollectionResource(ResourceContext context, T parent, LinkAttributeDescriptor attribute) {
        this(context, parent, attribute, null);
    }

    public LinkCollectionResource(ResourceContext context, T parent, LinkAttributeDescriptor attribute,
            IConfigurationManagementProcessService configProcessService) {
        super(context, attribute.getAttributeType());
        fParent = parent;
        fAttribute = attribute;
        fConfigProcessService = configProcessService;
    }

    protected T getParent() {
        return fParent;
    }

    /**
     * Return the set of references that will ultimately be set as a property
     * value on the parent.
     * 
     * @return The current collection of references from this resource.
     */
    protected abstract Collection<IReference> getReferences() throws TeamRepositoryException, BadRequestException;

    /**
     * Update the references that represent the data in this resource.
     * 
     * @param added
     *            A set of references that should be added to the group.
     * @param removed
     *            A set of references that should be removed from the group (or
     *            <code>null</code> to just add the given set).
     * @param store
     *            <code>true</code> if the updates should be saved or
     *            <code>false</code> if the updates should be added to the given
     *            list of handles without persisting them.
     * @throws TeamRepositoryException
     * @throws BadRequestException
     */
    protected abstract void modifyReferences(Collection<IReference> added, Collection<IReference> removed, boolean store)
            throws TeamRepositoryException, BadRequestException;

    /**
     * Attempts to resolve the item handle represented by the given location
     * by querying for the corresponding item.
     * 
     * @param location A location object corresponding to the desired item,
     *      which describes the corresponding item type and provides
     *      query parameters that can be used to uniquely identify the item.
     * @return The corresponding handle, or <code>null</code> if the item
     *      cannot be found.
     */
    protected abstract IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException;

    /*
     * A link reference collection resource does not have any children and therefore always returns
     * null from this method
     */
    @Override
    public IResource getChildResource(String subPathSegment) throws TeamRepositoryException, BadRequestException {
        return null;
    }

    @Override
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        List<IResource> resources = new ArrayList<IResource>();
        Collection<IReference> refs = getReferences();
        for (IReference reference : refs) {
            resources.add(new LinkReferenceResource(reference, fConfigProcessService));
        }
        return new CollectionResult(resources);
    }

    @Override
    public IResource createResource(List<RequestParameters> parametersList, boolean store) throws TeamRepositoryException, BadRequestException {
        // The current references are passed in so that a reference posted without a label can take
        // over the comment of a matching existing reference.
        List<IReference> created = createReferences(parametersList, getReferences());
        modifyReferences(created, null, store);
        // A single created reference is returned as the resource itself. Zero or several
        // references come back wrapped in a collection, so an empty parameter list still yields a
        // result.
        if (created.size() == 1) {
            return new LinkReferenceResource(created.get(0), fConfigProcessService);
        } else {
            List<IResource> resources = new ArrayList<IResource>(created.size());
            for (IReference ref : created) {
                resources.add(new LinkReferenceResource(ref, fConfigProcessService));
            }
            return new SimpleCollectionResource(getContext(), getType(), resources);
        }
    }

    /**
     * Replaces the whole collection with the posted set. A posted reference that matches an
     * existing one, including its comment, is kept. Unmatched posted references are added, and
     * existing references left unmatched are removed. For example, with existing {A, B} and posted
     * {B, C}, C is added and A is removed.
     */
    @Override
    public ICollectionResource update(List<RequestParameters> parametersList, boolean store) throws TeamRepositoryException, BadRequestException {
        // This must be a mutable copy, because matched entries are removed from it one by one.
        // Whatever is left at the end becomes the removal set.
        List<IReference> remainingRefs = new ArrayList<IReference>(getReferences());
        List<IReference> parameterReferences = createReferences(parametersList, getReferences());
        List<IReference> addedRefs = new ArrayList<IReference>();
        for (IReference reference : parameterReferences) {
            int index = contains(remainingRefs, reference);
            if (index == -1) {
                addedRefs.add(reference);
            } else {
                // Only one matching entry is removed per posted reference. A duplicate posted
                // reference therefore consumes a second equal existing reference, or is added as
                // new if there is none.
                remainingRefs.remove(index);
            }
        }
        // Additions and removals go through a single call, so the subclass can apply them together
        // and honour the store flag once.
        modifyReferences(addedRefs, remainingRefs, store);
        return this;
    }

    /**
     * Returns the index of the first reference equal in details and in comment, or -1 if none. The
     * comment is compared separately with a null-safe equality, so two references differing only
     * in label count as different and lead to a remove plus an add.
     */
    private int contains(List<IReference> references, IReference reference) {
        for (int i = 0; i < references.size(); i++) {
            IReference ref = references.get(i);
            if (reference.sameDetailsExcludingCommentAs(ref)) {
                if (ResourceUtils.safeEquals(reference.getComment(), ref.getComment())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private List<IReference> createReferences(List<RequestParameters> parametersList, Collection<IReference> existing) throws TeamRepositoryException,
            BadRequestException {
        List<IReference> updated = new ArrayList<IReference>(parametersList.size());
        for (RequestParameters parameters : parametersList) {
            IReference reference = createReference(parameters, existing);
            updated.add(reference);
        }
        return updated;
    }

    protected IEndPointDescriptor getEndPoint() {
        return fAttribute.getEndPointDescriptor();
    }

    private IReference createReference(RequestParameters parameters, Collection<IReference> existing) throws TeamRepositoryException,
            BadRequestException {
        IRequestParameter resourceParam = parameters.getParameter(RDFIdentifiers.RESOURCE);
        if (resourceParam == null) {
            throw new BadRequestException(ResourceUtils.getMissingParameterMessage(RDFIdentifiers.RESOURCE.toString()));
        }
        IRequestParameter labelParam = parameters.getParameter(getLabelProperty(parameters.getOSLCVersion()));
        String resource = resourceParam.getValue();
        String comment = labelParam == null ? null : labelParam.getValue();
        IReference reference = createReference(resource, comment);
        // Without a comment, take the one of a matching existing reference, else the label, else the resource URI
        if (reference.getComment() == null || reference.getComment().isEmpty()) {
            IReference existingReference = getExistingReferenceExcludingComment(reference, existing);
            ((Reference) reference).setComment(existingReference != null ? existingReference.getComment()
                    : comment != null && !comment.isEmpty() ? comment : resource);
        }
        return reference;
    }

    private IReference createReference(String resource, String comment) throws TeamRepositoryException, BadRequestException {
        // The endpoint decides the reference kind. An item endpoint must resolve the string to a
        // repository item, while any other endpoint stores it as a plain URI.
        if (getEndPoint().isItemReference()) {
            return createItemReference(resource, comment);
        }
        return createURIReference(resource, comment);
    }

    private IReference getExistingReferenceExcludingComment(IReference reference, Collection<IReference> existing) {
        for (IReference original : existing) {
            if (original.sameDetailsExcludingCommentAs(reference)) {
                return original;
            }
        }
        return null;
    }

    /**
     * The default OSLC version reads the label from the OSLC label property. Every other version
     * reads it from the Dublin Core title.
     */
    private Property getLabelProperty(Version oslcVersion) {
        if (OSLCCoreIdentifiers.VERSION_DEFAULT.equals(oslcVersion)) {
            return OSLCIdentifiers.LABEL;
        }
        return DublinCoreIdentifiers.TITLE;
    }

    private IReference createURIReference(String uriString, String comment) throws BadRequestException {
        try {
            URI uri = new URI(uriString);
            return IReferenceFactory.INSTANCE.createReferenceFromURI(uri, comment);
        } catch (URISyntaxException e) {
            // A malformed URI is reported to the client as a bad request rather than as a server
            // error.
            throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ILLEGAL_URI"), e); //$NON-NLS-1$
        }
    }

    private IReference createItemReference(String uriString, String comment) throws TeamRepositoryException, BadRequestException {
        // first, try to use the resource handler registry to find a resource
        IPath path = ResourceUtils.getResourcePath(uriString);
        // If the string does not parse as a known resource path, it is tried verbatim as a path.
        IResource resource = ResourceHandlerRegistry.getInstance().getResource(path != null ? path : new Path(uriString), RequestParameters.EMPTY);
        if (resource instanceof ItemResource) {
            IReference ref = createItemReference(((ItemResource) resource).findItem(), comment);
            // References resolved through the registry are checked against the endpoint's
            // item type, as are those from the location fallback below.
            return validate(ref);
        }

        // if that fails for some reason, try to resolve the item handle from a location object
        IReference locationRef = null;
        try {
            Location location = Location.location(new URI(uriString));
            IItemType itemType = location.getItemType();
            if (itemType != null) {
                IItemHandle handle = resolveHandleFromLocation(location);
                if (handle != null) {
                    locationRef = createItemReference(handle, comment);
                }
            }
        } catch (Exception e) {
            // fall through
        }
        if (locationRef != null) {
            return validate(locationRef);
        }

        throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemLinkCollectionResource.UNKNOWN_REFERENCE"), uriString)); //$NON-NLS-1$
    }

    protected IReference createItemReference(IItemHandle itemHandle, String comment) {
        return IReferenceFactory.INSTANCE.createReferenceToItem(itemHandle, comment);
    }

    private IReference validate(IReference reference) throws BadRequestException {
        if (getEndPoint().isItemReference()) {
            if (!reference.isItemReference()) {
                throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_REFS_ONLY")); //$NON-NLS-1$
            }
            // Rejects items whose type the endpoint does not accept. For example, an iteration
            // cannot be posted to an endpoint that only takes work items.
            if (!getEndPoint().checkReferencedItemType(((IItemReference) reference).getReferencedItem())) {
                throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_TYPE_MISMATCH")); //$NON-NLS-1$
            }
        } else {
            if (!reference.isURIReference()) {
                throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.URI_REFS_ONLY")); //$NON-NLS-1$
            }
        }
        return reference;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        return fAttribute.getDisplayName();
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        // The collection has no version of its own, so its ETag and modification time are taken
        // from the parent. Any change to the parent invalidates cached copies of the collection.
        return fParent.getETag();
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        return fParent.getLastModified();
    }
    
}
