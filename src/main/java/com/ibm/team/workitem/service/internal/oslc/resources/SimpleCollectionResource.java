/*
 * A read-only collection resource that hands back a fixed set of child resources, given either as
 * a plain list, which is wrapped in a CollectionResult, or as a prebuilt collection result. Every
 * query returns that same result whatever the request parameters, while creating or updating
 * members is refused.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

import java.util.List;

public class SimpleCollectionResource extends Resource implements ICollectionResource {

	/**
	 * Set once in the constructor and returned unchanged by getChildResources, so any filtering
	 * has to happen before this resource is built.
	 */
	private final ICollectionResult fChildResources;

	public SimpleCollectionResource(ResourceContext context, String type, List<IResource> childResources) {
		super(context, type);
		fChildResources = new CollectionResult(childResources);
	}

	public SimpleCollectionResource(ResourceContext context, String type, ICollectionResult collectionResult) {
		super(context, type);
		fChildResources = collectionResult;
	}

	@Override
	public IResource createResource(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException,
			BadRequestException {
		// Creating members is not supported; callers get an unchecked exception rather than a
		// BadRequestException.
		throw new UnsupportedOperationException();
	}

	@Override
	public IResource getChildResource(String id) throws TeamRepositoryException, BadRequestException {
		// Children are not looked up by id; a null result is returned for any id.
		return null;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters queryParms) throws TeamRepositoryException, BadRequestException {
		return fChildResources;
	}

	@Override
	public ICollectionResource update(List<RequestParameters> updates, boolean store) throws TeamRepositoryException,
			BadRequestException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		// no title:
		return null;
	}
}
