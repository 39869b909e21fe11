/*
 * Creates a LinkTypeCollectionResource for each request context it is given. It claims no objects:
 * canHandle is always false and getResourceFor always returns null, so it serves only lookups by
 * context.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class LinkTypeCollectionResourceHandler extends AbstractService
		implements IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new LinkTypeCollectionResource(context);
	}

	@Override
	public boolean canHandle(Object object) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object object) {
		return null;
	}

}
