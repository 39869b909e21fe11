/*
 * Presents a project area item as a resource whose members and administrators are contributor
 * collections and whose detailed description is read from stored content. Child requests are
 * dispatched on the attribute's public identifier. Each handled branch reloads the item through
 * findItem, and attributes not handled here go to the inherited item handling. The title is the
 * project area's name.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The {@link IResource} counterpart to an {@link IProjectArea},
 * with {@link IContributorHandle} collections as children.
 *
 */
public class ProjectAreaResource extends ItemResource<IProjectArea> {

	/**
	 * Used here only to stream the description's details content into memory.
	 */
	private final IContentService fContentService;
	private final IAuditableServer fAuditableServer;
	private final IQueryServer fQueryServer;
	private final IContributorService fContributorService;

	public ProjectAreaResource(ResourceContext context, IRepositoryItemService service, IContentService contentService,
			IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
		super(context, IProjectArea.ITEM_TYPE, "projectArea", service); //$NON-NLS-1$
		fContentService = contentService;
		fAuditableServer = auditableServer;
		fQueryServer = queryServer;
		fContributorService = contributorService;
	}
	
	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// Members and administrators both become contributor collections over the handle arrays of
		// the loaded project area, each in a child context named after the attribute's reference
		// name.
		if ("members" //$NON-NLS-1$
				.equals(attributeResource.getDescriptor().getPublicIdentifier())) {
			return createContributorCollectionResource(attributeResource, findItem().getMembers());
		}
		if ("administrators" //$NON-NLS-1$
				.equals(attributeResource.getDescriptor().getPublicIdentifier())) {
			return createContributorCollectionResource(attributeResource, findItem().getAdministrators());
		}

		
		if("detailedDescription" //$NON-NLS-1$
				.equals(attributeResource.getDescriptor().getPublicIdentifier()))
		{
			String detailedDescription = getDetailedDescription();
			return getResource(attributeResource, detailedDescription);
		}

		return super.getChildResource(attributeResource, parameters);
	}

	/**
	 * Returns null when the project area has no description or the description has no details.
	 * Otherwise the whole content is buffered in memory and decoded as UTF-8, so memory use grows
	 * with the size of the details.
	 */
	private String getDetailedDescription() throws TeamRepositoryException, BadRequestException
	{
		IDescription description = findItem().getDescription();
		IContent details = (description != null) ? description.getDetails() : null;
		if (details != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				fContentService.retrieveContent(details, stream);
				try {
					return stream.toString("UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					return stream.toString();
				}
		}
		return null;
	}
	
	private IResource createContributorCollectionResource(IAttributeResource attributeResource, IContributorHandle[] handles) throws TeamRepositoryException, BadRequestException {
		ResourceContext childContext = getContext().createChildContext(attributeResource.getDescriptor().getReferenceName());
		// Arrays.asList wraps the handle array as a fixed-size list view instead of copying it.
		return new ContributorCollectionResource(childContext, Arrays.asList(handles), fAuditableServer, fQueryServer,
				fContributorService);
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
	
}
