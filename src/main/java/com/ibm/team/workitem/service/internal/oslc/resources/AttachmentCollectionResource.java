/*
 * Lists attachments as OSLC resources, either through the inherited item collection behaviour or,
 * when built for one work item, from that work item's attachment links. The work item variant
 * resolves the work item's references and keeps those under the attachment end point. It then
 * resolves each reference and asks the registry for an attachment resource.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class AttachmentCollectionResource extends ItemCollectionResource {

	private final IWorkItemCommon fWorkItemCommon;
	/**
	 * Not final because only the work item constructor sets it; null selects the inherited
	 * listing.
	 */
	private IWorkItemHandle fWorkItem;

	public AttachmentCollectionResource(ResourceContext context, IWorkItemCommon workItemCommon, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
		super(context, IAttachment.ITEM_TYPE, "attachment", Messages.getClientString("AttachmentCollectionResource.TITLE_ATTACHMENTS"),
			auditableServer, queryServer, contributorService); //$NON-NLS-1$
		fWorkItemCommon = workItemCommon;
	}

	public AttachmentCollectionResource(ResourceContext context, IWorkItemHandle workItem, IWorkItemCommon workItemCommon, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
		this(context, workItemCommon, auditableServer, queryServer, contributorService);
		// Fails fast on a null work item, since a null here would silently switch
		// getChildResources to the inherited listing.
		Assert.isNotNull(workItem);
		fWorkItem = workItem;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		if (fWorkItem == null)
			return super.getChildResources(parameters);

		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		List<IResource> resources = new ArrayList<IResource>();
		IWorkItemReferences references = fWorkItemCommon.resolveWorkItemReferences(fWorkItem, null);
		// Only references stored under the attachment end point are used; the work item's other
		// link types are ignored.
		List<IReference> attachmentReferences = references.getReferences(WorkItemEndPoints.ATTACHMENT);
		// Each reference is resolved to its target and mapped through the registry; references for
		// which no resource is produced are dropped, so the result can be shorter than the link
		// list.
		for (IReference reference : attachmentReferences) {
			IResource resource = registry.getResource("attachment", reference.resolve()); //$NON-NLS-1$
			if (resource != null) {
				resources.add(resource);
			}
		}
		return new CollectionResult(resources);
	}
}
