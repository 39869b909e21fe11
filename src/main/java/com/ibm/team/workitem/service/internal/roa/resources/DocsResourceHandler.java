/*
 * Hands out a new DocsResource for each request context. It never converts values into resources:
 * canHandle is always false and getResourceFor always returns null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class DocsResourceHandler extends AbstractService implements
		IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		return new DocsResource(context);
	}

	@Override
	public boolean canHandle(Object value) {
		return false;
	}

	@Override
	public IResource getResourceFor(Object value) {
		return null;
	}

}
