/*
 * Exposes one link reference as a "link" resource, using the reference object itself as the EMF
 * object behind it. The attributes "artifact", "uri", "source" and "linkType" are answered
 * directly from the reference and its link, and any other attribute goes to the superclass. The
 * title comes from the reference's comment, while the last-modified time and ETag come from the
 * owning link.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.sql.Timestamp;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.ecore.EObject;

public class LinkReferenceResource extends EMFResource {

	private final IReference fReference;

	public LinkReferenceResource(ResourceContext context, IReference reference) {
		super(context, "link"); //$NON-NLS-1$
		// Every method dereferences fReference without a null check, so a null reference is
		// rejected here at construction.
		Assert.isNotNull(reference);

		this.fReference = reference;
	}

	@Override
	protected EObject findEObject() throws TeamRepositoryException,
			BadRequestException {
		// The cast requires the reference implementation to also be an EObject; if it is not, this
		// throws ClassCastException.
		return (EObject) fReference;
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters params)
			throws TeamRepositoryException, BadRequestException {
		String identifier = attribute.getIdentifier();
		if ("artifact".equals(identifier)) { //$NON-NLS-1$
			// Only item references are resolved into a resource; any other reference gives null
			// for "artifact", so there is no child.
			if (fReference.isItemReference()) {
				Object object = fReference.resolve();
				return ResourceHandlerRegistry.getInstance().getResource(object);
			}
			return null;
		} else if ("uri".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fReference.createURI());
		} else if ("source".equals(identifier)) { //$NON-NLS-1$
			// True when this reference sits on the source end of its link, found by asking the
			// link for the endpoint descriptor that belongs to this reference.
			Boolean isOnSourceSide = fReference.getLink().getThisEndpointDescriptor(fReference).isSource();
			return getResource(attribute, isOnSourceSide);
		} else if ("linkType".equals(identifier)) { //$NON-NLS-1$
			return ResourceHandlerRegistry.getInstance().getResource(
					fReference.getLink().getLinkType());
		}

		return super.getChildResource(attribute, params);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return fReference.getComment();
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		ILink link = fReference.getLink();
		// Gives null when there is no link or no modification date; otherwise the date's
		// milliseconds are copied into a new Timestamp.
		return link != null && link.modified() != null ? new Timestamp(link.modified().getTime()) : null;
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		ILink link = fReference.getLink();
		// The ETag is the UUID string of the link's state id, so each new link state produces a
		// new tag; it is null if the link or its state id is missing.
		return link != null && link.getStateId() != null ? link.getStateId().getUuidValue() : null;
	}

}
