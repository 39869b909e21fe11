/*
 * Maps link types to LinkTypeResource instances. getResource wraps a given context. getResourceFor
 * returns an existing LinkTypeResource unchanged, or, for an ILinkType, builds a context by
 * binding the type's id into the variable path registered under HANDLER_ID.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.VariablePath;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

public class LinkTypeResourceHandler extends AbstractResourceHandler
		implements IResourceHandler {
	
	/**
	 * Key used to look up this handler's variable path in ResourceHandlerRegistry.
	 */
	private static final String HANDLER_ID = "com.ibm.team.repository.resourceHandler.linktypes"; //$NON-NLS-1$
	
	@Override
	public IResource getResource(ResourceContext context) {
		return new LinkTypeResource(context);
	}

	@Override
	public boolean canHandle(Object object) {
		return object instanceof LinkTypeResource || object instanceof ILinkType;
	}

	@Override
	public IResource getResourceFor(Object object) {
		if (object instanceof LinkTypeResource) {
			LinkTypeResource resource = (LinkTypeResource) object;
			return resource;
		} else if (object instanceof ILinkType) {
			ILinkType linkType = (ILinkType) object;
			return getResource(createContext(linkType));
		}
		
		return null;
	}
	
	/**
	 * Fills the template's "id" variable with the link type id to get the concrete path. The
	 * context keeps both the concrete and the template path, so LinkTypeResource can read the id
	 * back with getPathVariable.
	 */
	private ResourceContext createContext(ILinkType linkType) {
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(LinkTypeResource.VAR_ID, linkType.getLinkTypeId());
		VariablePath path = ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
		IPath actualPath = path.bind(variables);
		// The repository URL is taken from the current request, so the resource's location follows
		// the URL the client used.
		return new ResourceContext(getRequestRepositoryURL(), actualPath, path.getVariablePath());
	}

}
