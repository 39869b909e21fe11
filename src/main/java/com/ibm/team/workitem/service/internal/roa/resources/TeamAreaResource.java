/*
 * Presents a team area item as a resource titled with the team area's name. Its members and
 * administrators attributes are served as contributor collections built from the handles stored on
 * the team area, each under a child context named after the attribute; all other child attributes
 * go to ItemResource.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.util.Arrays;

public class TeamAreaResource extends ItemResource<ITeamArea> {

	public TeamAreaResource(ResourceContext context,
			IRepositoryItemService itemService) {
		super(context, ITeamArea.ITEM_TYPE, "teamArea", itemService); //$NON-NLS-1$
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// Identifiers are compared exactly, so any other spelling or casing falls through to
		// ItemResource.
		if ("members".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getMembers());
		}

		if ("administrators".equals(attributeResource.getIdentifier())) { //$NON-NLS-1$
			return createContributorCollectionResource(attributeResource, findItem().getAdministrators());
		}

		return super.getChildResource(attributeResource, parameters);
	}

	private IResource createContributorCollectionResource(IAttributeResource attributeResource, IContributorHandle[] contributors) throws TeamRepositoryException, BadRequestException {
		// createChildContext is given the attribute identifier, so "members" and "administrators"
		// each get their own child context under this one.
		ResourceContext childContext = getContext().createChildContext(attributeResource.getIdentifier());
		// The array is wrapped, not copied, and handed to the collection in its stored order.
		return new ContributorCollectionResource(childContext, Arrays.asList(contributors));
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
}
