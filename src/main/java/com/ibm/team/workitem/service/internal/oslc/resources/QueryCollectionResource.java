/*
 * Collection resource listing query descriptor items, titled from the client string bundle; all
 * listing work is inherited, with one registration in the request cache added first.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * The {@link QueryCollectionResource} is the {@link IResource}
 * counterpart for the set of {@link IQueryDescriptor} items in
 * the Jazz repository.
 *
 * @see IQueryDescriptor
 */
public class QueryCollectionResource extends ItemCollectionResource {

	public QueryCollectionResource(ResourceContext context, IAuditableServer auditableServer, IQueryServer queryServer,
		IContributorService contributorService) {
		super(context, IQueryDescriptor.ITEM_TYPE, "query", //$NON-NLS-1$
				Messages.getClientString("QueryCollectionResource.TITLE_QUERY_COLL"),
				auditableServer,queryServer, contributorService); //$NON-NLS-1$
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// Registers this class as a parent in the request cache before delegating, so the entry is
		// already in place while the inherited listing of child resources runs.
		RequestCache.getCache().addParent(getClass());
		return super.getChildResources(parameters);
	}
	
}
