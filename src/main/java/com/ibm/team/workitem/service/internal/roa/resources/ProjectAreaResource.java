/*
 * Serves a project area item as a resource and adds three child attributes to those of
 * ItemResource. "members" and "administrators" become contributor collections under child contexts
 * named after the attribute. "detailedDescription" is the description content, fetched through the
 * content service and decoded as UTF-8. Each of these lookups, and getTitle, reads the item
 * through findItem.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ProjectAreaResource extends ItemResource<IProjectArea> {

	/**
	 * Used only to fetch the detailed description content.
	 */
	private final IContentService fContentService;
	
	public ProjectAreaResource(ResourceContext context, IRepositoryItemService itemService, IContentService contentService) {
		super(context, IProjectArea.ITEM_TYPE, "projectArea", itemService); //$NON-NLS-1$
		this.fContentService = contentService;
	}
	
	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters params)
			throws TeamRepositoryException, BadRequestException {
		if ("members".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getMembers());
		} else if ("administrators".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getAdministrators());
		} else if ("detailedDescription".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			String details = getDetailedDescription();
			return getResource(attributeResource, details);
		}
		return super.getChildResource(attributeResource, params);
	}

	/**
	 * Returns null when the area has no description or the description has no details content;
	 * otherwise the whole content is read into memory.
	 */
	private String getDetailedDescription() throws TeamRepositoryException, BadRequestException {
		IDescription description = findItem().getDescription();
		IContent content = null;
		if (description != null) {
			content = description.getDetails();
		}
		if (content != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fContentService.retrieveContent(content, out);
			try {
				// Java requires every runtime to support UTF-8, so the platform-default fallback
				// below runs only if that requirement is broken.
				return out.toString("UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException ex) {
				return out.toString();
			}
		}
		return null;
	}
	
	
	/**
	 * Arrays.asList wraps the handle array as a fixed-size list backed by the array.
	 */
	private IResource createContributorCollectionResource(IAttributeResource attributeResource, IContributorHandle[] contributors) throws TeamRepositoryException, BadRequestException {
		ResourceContext context = getContext().createChildContext(attributeResource.getIdentifier());
		return new ContributorCollectionResource(context, Arrays.asList(contributors));
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		// The title is the project area's name, which requires loading the item.
		return findItem().getName();
	}

}
