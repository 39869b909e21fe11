/*
 * Exposes a work item's links as a collection resource: listing turns each non-attachment
 * reference into a LinkReferenceResource, and creation turns request parameters into a new
 * reference. Listing, creating and updating all work on one IWorkItemReferences object that
 * getWorkItemReferences resolves lazily and caches. createResource resolves an endpoint and a
 * reference from the parameters, checks that they match, adds the reference and optionally saves
 * the parent work item. updateResource first removes all non-attachment links and then adds one
 * per non-empty parameter set without saving, so the result is a replacement of the link list.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;

public class WorkItemLinkCollectionResource extends Resource implements ICollectionResource {
	/**
	 * When present, this parameter wins over the linkType/source pair in getEndPoint, and its
	 * value must be one of the keys below.
	 */
	private static final String PARAM_WORK_ITEM_ENDPOINT = "workItemEndPoint"; //$NON-NLS-1$

	// maps request endpoint ids to work item endpoint descriptors
	private static final Map<String, IEndPointDescriptor> fgWorkItemEndPoints = new HashMap<String, IEndPointDescriptor>();

	static {
		// These keys are the only values accepted for workItemEndPoint; any other id makes
		// getEndPoint throw UNKNOWN_ENDPOINT.
		fgWorkItemEndPoints.put("blocksWorkItem", WorkItemEndPoints.BLOCKS_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("childWorkItem", WorkItemEndPoints.CHILD_WORK_ITEMS); //$NON-NLS-1$
		fgWorkItemEndPoints.put("copiedFromWorkItem", WorkItemEndPoints.COPIED_FROM_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("copiedWorkItem", WorkItemEndPoints.COPIED_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("dependsOnWorkItem", WorkItemEndPoints.DEPENDS_ON_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("duplicateOfWorkItem", WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("duplicateWorkItem", WorkItemEndPoints.DUPLICATE_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("parentWorkItem", WorkItemEndPoints.PARENT_WORK_ITEM); //$NON-NLS-1$
		fgWorkItemEndPoints.put("relatedArtifact", WorkItemEndPoints.RELATED_ARTIFACT); //$NON-NLS-1$
		fgWorkItemEndPoints.put("relatedWorkItem", WorkItemEndPoints.RELATED_WORK_ITEM); //$NON-NLS-1$
	}

	private final IWorkItemServer fWorkItemServer;
	private final IWorkItemHandle fWorkItemHandle;
	/**
	 * Not final because it may arrive as null and is then filled on first use by
	 * getWorkItemReferences.
	 */
	private IWorkItemReferences fReferences;

	public WorkItemLinkCollectionResource(ResourceContext context, IWorkItemHandle workItemHandle,	IWorkItemReferences references, IWorkItemServer workItemServer) {
		super(context, "link"); //$NON-NLS-1$
		fWorkItemServer = workItemServer;
		fWorkItemHandle = workItemHandle;
		fReferences = references;
	}

	/**
	 * No single link can be addressed by a relative path; this always returns null.
	 */
	public IResource getChildResource(String relativePath) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	public List<IResource> getChildResources(RequestParameters parameters) throws TeamRepositoryException {
		// parameters are ignored

		List<IResource> resources = new ArrayList<IResource>();
		IWorkItemReferences references = getWorkItemReferences();
		List<IEndPointDescriptor> types = references.getTypes();
		for (IEndPointDescriptor endPointDescriptor : types) {
			// Attachments are stored as references too, but they are left out so that only links
			// appear in the collection.
			if (endPointDescriptor == WorkItemEndPoints.ATTACHMENT) {
				continue;
			}
			List<IReference> refs = references.getReferences(endPointDescriptor);
			for (IReference reference : refs) {
				// Each child gets its own empty context rather than sharing this resource's
				// context.
				resources.add(new LinkReferenceResource(getContext().createEmptyContext(), reference));
			}
		}

		return resources;
	}

	/**
	 * The first call resolves the references from the server and caches them, and later calls
	 * return the same object, so additions made by createResource stay visible to later listing
	 * and saving.
	 */
	public IWorkItemReferences getWorkItemReferences() throws TeamRepositoryException {
		if (fReferences == null) {
			fReferences = fWorkItemServer.resolveWorkItemReferences(fWorkItemHandle, null);
		}
		return fReferences;
	}

	/**
	 * Replace semantics: with parameter sets [{}, {uri=...}] every existing non-attachment link is
	 * removed, the empty set is skipped and one link is added; nothing is saved here because save
	 * is false.
	 */
	public void updateResource(List<RequestParameters> refs) throws TeamRepositoryException, BadRequestException {
		IWorkItemReferences references = getWorkItemReferences();
		clearReferences(references);
		for (RequestParameters requestParameters : refs) {
			if (!requestParameters.isEmpty()) {
				createResource(requestParameters, false);
			}
		}
	}

	/**
	 * The endpoint is read before the reference, so a request missing both kinds of parameters
	 * fails with PARAMS_MISSING before the reference parameters are checked.
	 */
	public IResource createResource(RequestParameters parameters, boolean save) throws TeamRepositoryException, BadRequestException {
		IEndPointDescriptor endPoint = getEndPoint(parameters);
		IReference reference = getReference(parameters);

		// Validation runs before add, so a mismatched endpoint and reference never reach the
		// references object.
		validate(endPoint, reference);

		IWorkItemReferences references = getWorkItemReferences();
		references.add(endPoint, reference);

		// Saving happens only when the parent resource is a WorkItemResource; otherwise the new
		// link stays in the cached references only.
		if (save) {
			IResource resource = getContext().getParentResource();
			if (resource instanceof WorkItemResource) {
				IWorkItem workItem = ((WorkItemResource) resource).findItem();
				// The whole cached references object is passed, so any earlier unsaved additions
				// are saved along with this one.
				fWorkItemServer.saveWorkItem2((IWorkItem) workItem.getWorkingCopy(), references, null);
			}
		}

		return new LinkReferenceResource(getContext().createEmptyContext(), reference);
	}

	private IReference getReference(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// A missing comment or extraInfo defaults to the empty string.
		String comment = parameters.hasParameter("comment") ? parameters.getParameter("comment").getValue() : "";
		String extraInfo = parameters.hasParameter("extraInfo") ? parameters.getParameter("extraInfo").getValue() : "";

		// If both artifact and uri are given, artifact is used and uri is ignored.
		if (parameters.hasParameter("artifact")) {
			String artifactPath = parameters.getParameter("artifact").getValue();
			IResource resource = ResourceHandlerRegistry.getInstance().getResource(getContext().getRepositoryURL(), new Path(artifactPath), parameters);
			// The artifact path must resolve to an item resource; any other resource, or null, is
			// rejected.
			if (resource instanceof ItemResource) {
				return createItemReference(((ItemResource) resource).getItemHandle(), comment, extraInfo);
			}
			else {
				throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_RESOURCE_REFS_ONLY"));
			}
		}

		if (parameters.hasParameter("uri")) {
			URI uri = getURI(parameters);
			return IReferenceFactory.INSTANCE.createReferenceFromURI(uri, comment, extraInfo);
		}

		// Reached only when neither artifact nor uri is present.
		throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemLinkCollectionResource.REF_MISSING"), "artifact", new Object[] {"uri"})); 
	}

	/**
	 * Work item and attachment handles are resolved with the small profile and turned into
	 * references through WorkItemLinkTypes, so comment and extraInfo are used only for other item
	 * types.
	 */
	private IReference createItemReference(IItemHandle itemHandle, String comment, String extraInfo) throws TeamRepositoryException {
		if (itemHandle instanceof IWorkItemHandle) {
			IWorkItemHandle workItemHandle = (IWorkItemHandle) itemHandle;
			IWorkItem workItem = (IWorkItem) fWorkItemServer.getAuditableCommon().resolveAuditable(workItemHandle, IWorkItem.SMALL_PROFILE, null);
			IReference createWorkItemReference = WorkItemLinkTypes.createWorkItemReference(workItem);
			return createWorkItemReference;
		}
		else if (itemHandle instanceof IAttachmentHandle) {
			IAttachmentHandle attachmentHandle = (IAttachmentHandle) itemHandle;
			IAttachment attachment = (IAttachment) fWorkItemServer.getAuditableCommon().resolveAuditable(attachmentHandle, IAttachment.SMALL_PROFILE, null);
			IReference createAttachmentReference = WorkItemLinkTypes.createAttachmentReference(attachment);
			return createAttachmentReference;
		}
		else {
			return IReferenceFactory.INSTANCE.createReferenceToItem(itemHandle, comment, extraInfo);
		}
	}

	/**
	 * The lookup order is workItemEndPoint first, then linkType together with source, and failing
	 * both a BadRequestException.
	 */
	private IEndPointDescriptor getEndPoint(RequestParameters parameters) throws BadRequestException {
		if (parameters.hasParameter(PARAM_WORK_ITEM_ENDPOINT)) {
			String endPointId = parameters.getParameter(PARAM_WORK_ITEM_ENDPOINT).getValue();
			IEndPointDescriptor endPoint = fgWorkItemEndPoints.get(endPointId);
			if (endPoint == null) {
				throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemLinkCollectionResource.UNKNOWN_ENDPOINT"), endPointId, new Object[0]));
			}
			return endPoint;
		}

		// Both parameters are required; either one alone falls through to PARAMS_MISSING.
		if (parameters.hasParameter("linkType") && parameters.hasParameter("source")) {
			IRequestParameter linkTypeParameter = parameters.getParameter("linkType");
			// The link type may be given as a path, and only its id part is checked against the
			// registry.
			String linkTypeId = ResourceUtils.getIdFromPath(linkTypeParameter.getValue());
			if (ILinkTypeRegistry.INSTANCE.isRegistered(linkTypeId)) {
				String source = parameters.getParameter("source").getValue();
				boolean isSource = ResourceUtils.getBoolean(source);
				ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeId);
				// When source parses to true, the source endpoint of the link type is returned,
				// otherwise the target endpoint.
				return isSource ? linkType.getSourceEndPointDescriptor() : linkType.getTargetEndPointDescriptor();
			}
			else {
				throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemLinkCollectionResource.UNKNOWN_LINKTYPE"), linkTypeId, new Object[0]));
			}
		}

		throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.PARAMS_MISSING"));
	}

	/**
	 * An item endpoint needs an item reference whose referenced item type the endpoint accepts,
	 * and any other endpoint needs a URI reference.
	 */
	private void validate(IEndPointDescriptor endPoint, IReference reference) throws BadRequestException {
		if (endPoint.isItemReference()) {
			if (reference.isItemReference()) {
				if (!endPoint.checkReferencedItemType(((IItemReference) reference).getReferencedItem())) {
					throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_TYPE_MISMATCH"));
				}
			}
			else {
				throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ITEM_REFS_ONLY")); //$NON-NLS-1$
			}
		}
		else {
			if (!reference.isURIReference()) {
				throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.URI_REFS_ONLY")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Only the syntax is checked; a syntax error becomes ILLEGAL_URI with the original exception
	 * kept as its cause.
	 */
	private URI getURI(RequestParameters parameters) throws BadRequestException {
		try {
			return new URI(parameters.getParameter("uri").getValue());
		} catch (URISyntaxException e) {
			throw new BadRequestException(Messages.getClientString("WorkItemLinkCollectionResource.ILLEGAL_URI"), e);
		}
	}

	/**
	 * This removes from the same references object while iterating its types and per-type lists.
	 * Whether that is allowed depends on those lists not being live views of the store. Attachments
	 * stay, as they are not listed among the links either.
	 */
	private void clearReferences(IWorkItemReferences references) {
		for (IEndPointDescriptor endPointDescriptor : references.getTypes()) {
			if (endPointDescriptor == WorkItemEndPoints.ATTACHMENT) {
				continue;
			}
			for (IReference reference : references.getReferences(endPointDescriptor)) {
				references.remove(reference);
			}
		}
	}

	/**
	 * The title is read from the client message bundle rather than from the work item.
	 */
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemLinkCollectionResource.TITLE_LINKS");
	}

	/**
	 * No modification time is computed for this collection.
	 */
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	/**
	 * No entity tag is computed for this collection either.
	 */
	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}
}
