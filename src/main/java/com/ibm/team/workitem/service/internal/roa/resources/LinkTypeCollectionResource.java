/*
 * Lists the registered link types as a collection resource. A single child is looked up by link
 * type id in the link type registry, and every entry is turned into a resource through the
 * resource handler registry. The collection has no ETag, and its last-modified time is reported as
 * the server start time.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LinkTypeCollectionResource extends Resource implements ICollectionResource  {

	public LinkTypeCollectionResource(ResourceContext context) {
		super(context, "linkType"); //$NON-NLS-1$
	}

	public IResource getChildResource(String id) throws TeamRepositoryException,
			BadRequestException {
		
		// An id that is not registered gives null rather than an exception, so the caller decides
		// how to report a missing child.
		if (ILinkTypeRegistry.INSTANCE.isRegistered(id)) {
			ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(id);
			return ResourceHandlerRegistry.getInstance().getResource(linkType);
		}
		return null;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		List<IResource> resources = new ArrayList<IResource>();
		ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
		// Each entry produces one resource, added in the order the registry's collection iterates.
		Collection<ILinkType> linkTypes = LinkTypeRegistry.INSTANCE.allEntries();
		for (ILinkType linkType : linkTypes) {
			resources.add(registry.getResource(linkType));
		}
		return resources;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("LinkTypeCollectionResource.TITLE_LINK_TYPES"); //$NON-NLS-1$
	}
	
	@Override
	protected String getETag() throws TeamRepositoryException,
			BadRequestException {
		// With no ETag, clients can only use the last-modified time for this collection.
		return null;
	}
	
	@Override
	protected Timestamp getLastModified() throws TeamRepositoryException,
			BadRequestException {
		// The server start time stands as the modification time because this code gives link types
		// no timestamp of their own.
		return ResourceUtils.getServerStartTime();
	}

}
