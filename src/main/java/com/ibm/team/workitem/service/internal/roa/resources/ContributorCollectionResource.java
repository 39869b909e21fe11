/*
 * Lists contributors as a collection resource in one of two modes. One mode holds a fixed list of
 * contributor handles; the other is a query-backed listing delegated to ItemCollectionResource
 * with the auditable and query services. The fixed-list mode passes null services to the
 * superclass, so getChildResources does not defer to it in that mode. Instead it resolves each
 * handle to a resource through the handler registry.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class ContributorCollectionResource extends ItemCollectionResource {

	/**
	 * Non-null only in fixed-list mode; null selects the superclass query path.
	 */
	private final List<IContributorHandle> fContributorHandles;

	public ContributorCollectionResource(ResourceContext context, List<IContributorHandle> contributorHandles) {
		super(context, IContributor.ITEM_TYPE, "contributor",
				Messages.getClientString("ContributorCollectionResource.TITLE_USERS"), //$NON-NLS-1$
				/*completionService*/ null, /*queryService*/ null);
		// The fixed-list constructor requires a list, because null here would switch to query mode
		// while the superclass holds null services.
		Assert.isNotNull(contributorHandles);
		fContributorHandles = contributorHandles;
	}
	
	public ContributorCollectionResource(ResourceContext context,
			IAuditableCommon auditableCommonService, IQueryCommon queryService) {
		super(context, IContributor.ITEM_TYPE, "contributor",
				Messages.getClientString("ContributorCollectionResource.TITLE_USERS"), //$NON-NLS-1$
				auditableCommonService, queryService);
		fContributorHandles = null;
	}
	
	
	@Override
	public List<IResource> getChildResources(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		if (fContributorHandles == null) {
			return super.getChildResources(parameters);
		} else {
			ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
			List<IResource> result = new ArrayList<IResource>();
			// The result follows the handle list's order, with one entry per handle as returned by
			// the registry.
			for (IContributorHandle handle : fContributorHandles) {
				result.add(registry.getResource(handle));
			}
			return result;
		}
	}

}
