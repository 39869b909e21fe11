/*
 * Presents a stored query descriptor as a resource whose results attribute is a collection of the
 * query's results, built for the OSLC version of the current request. Other attributes go to the
 * inherited item handling. The title is the query's name, and the location is derived from the
 * item handle.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

/**
 * The {@link IResource} counterpart to an {@link IQueryDescriptor},
 * with its results collection as child.
 *
 */
public class QueryResource extends ItemResource<IQueryDescriptor> {
	
	/**
	 * These three services are not used directly here but are handed on to each results collection
	 * this resource creates.
	 */
	private final IQueryServer fQueryServer;
	private final IAuditableServer fServer;
	private final IContributorService fContributorService;

	public QueryResource(ResourceContext context, IRepositoryItemService service, IAuditableServer server, IQueryServer queryServer, IContributorService contributorService) {
	    super(context, IQueryDescriptor.ITEM_TYPE, "query", service); //$NON-NLS-1$
	    fServer = server;
		fQueryServer = queryServer;
	    fContributorService = contributorService;
    }

	@Override
	public IQueryDescriptor findItem() throws TeamRepositoryException, BadRequestException {
	    return super.findItem();
    }

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		IAttributeDescriptor descr = attribute.getDescriptor();
		// Each request for results loads the query descriptor and creates a new results collection
		// in a child context named by the attribute's reference name.
		if ("results".equals(descr.getPublicIdentifier())) { //$NON-NLS-1$
			ResourceContext context = getContext().createChildContext(descr.getReferenceName());
			return new QueryResultCollectionResource(parameters.getOSLCVersion(), context, findItem(), fServer, fQueryServer, fContributorService);
		}
		return super.getChildResource(attribute, parameters);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getName();
	}
	
	/**
	 * The location addresses the query item through its handle.
	 */
	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return Location.itemLocation(getItemHandle(), null);
	}
}
