/*
 * Lists the targets of one link type for a parent deliverable as a read-only link collection.
 * getReferences builds the list once from the link service: it makes a reference to the parent's
 * item, finds the links of the endpoint's link type from that reference, and keeps each link's
 * target. When no link exists, a single reference to the RDF nil URI stands in, so the list is
 * never empty. Handle resolution goes to the auditable server, and any attempt to modify the
 * references throws.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class DeliverableLinkCollectionResource extends LinkCollectionResource<DeliverableResource> {

    private final ILinkService fLinkService;
    private final IAuditableServer fAuditableServer;

    /**
     * Null until getDeliverableReferences first runs; afterwards the same list is returned, so
     * links added later are not seen by this instance.
     */
    private Collection<IReference> fReferences;

    public DeliverableLinkCollectionResource(ResourceContext context, DeliverableResource parent, LinkAttributeDescriptor desc, ILinkService linkService, IAuditableServer auditableServer, IConfigurationManagementProcessService configProcessService) {
        super(context, parent, desc, configProcessService);
        fAuditableServer= auditableServer;
        fLinkService= linkService;
    }

    @Override
    protected Collection<IReference> getReferences() throws TeamRepositoryException, BadRequestException {
        return getDeliverableReferences();
    }

    public Collection<IReference> getDeliverableReferences() throws TeamRepositoryException, BadRequestException {

        if (fReferences == null) {

            // Use the Link Api to create a collection
            // Find a link reference that refers to the item
            ILinkServiceLibrary library= (ILinkServiceLibrary) fLinkService.getServiceLibrary(ILinkServiceLibrary.class);
            // The parent must be a DeliverableResource; its item becomes the source reference that
            // the links are found from.
            IReference ref= library.referenceFactory().createReferenceToItem(((DeliverableResource) getParent()).findItem());

            String id= getEndPoint().getLinkType().getLinkTypeId();
            // The link type id comes from this collection's endpoint, so only links of that one
            // type are listed.
            Iterator<ILink> links= library.findLinks(id, ref).getAllLinksFromHereOn().iterator();

            // Check for empty set
            // Create the nil object
            if (!links.hasNext()) {

                // Create the reference to nothing
                // No need to resolve this one
                URI uri= URI.create(RDF.nil.getURI());
                // The nil reference is made from a URI rather than an item, so it has no item to
                // resolve.
                IReference nind= library.referenceFactory().createReferenceFromURI(uri);
                // Create no-link link
                ILink none= ILinkFactory.INSTANCE.createLink(id, ref, nind);

                // Ensure we process the one empty link
                links= Collections.singleton(none).iterator();
            }

            // For example, two links give a list of two target references; no links give a list of
            // one reference, the nil one.
            fReferences= new ArrayList<IReference>();
            while (links.hasNext()) {
                ILink link= links.next();
                // Only target references are kept; the source is always the parent item and would
                // add nothing.
                fReferences.add(link.getTargetRef());
            }
        }

        return fReferences;
    }

    @Override
    protected IItemHandle resolveHandleFromLocation(Location location) throws TeamRepositoryException {
        // Location lookup is delegated to the auditable server without further checks here.
        return fAuditableServer.resolveHandleFromLocation(location);
    }

    /**
     * Every call throws UnsupportedOperationException, whatever the created, removed and isCreate
     * arguments hold, so callers receive an unchecked exception rather than a
     * TeamRepositoryException.
     */
    @Override
    protected void modifyReferences(Collection<IReference> created, Collection<IReference> removed, boolean isCreate) throws TeamRepositoryException, BadRequestException {

        // Deliverable links cannot be modified.
        throw new UnsupportedOperationException();
    }

}
