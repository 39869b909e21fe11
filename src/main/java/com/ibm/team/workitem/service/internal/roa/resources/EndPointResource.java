/*
 * Exposes one link end point descriptor as a composite resource named endPoint. The identifier,
 * name and iconUrl attributes are answered straight from the descriptor, and any other attribute
 * is passed to the parent class. Its title is the descriptor's display name, its last-modified
 * time is the server start time, and it reports no entity tag.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.sql.Timestamp;

public class EndPointResource extends CompositeResource {

	private final IEndPointDescriptor fEndPoint;


	public EndPointResource(ResourceContext context, IEndPointDescriptor endPoint) {
		super(context, "endPoint"); //$NON-NLS-1$
		fEndPoint= endPoint;
	}


	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		String identifier= attribute.getIdentifier();
		// Attribute identifiers are matched by exact, case-sensitive string comparison. An
		// identifier that matches none of the three falls through to the composite parent at the
		// end.
		if ("identifier".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fEndPoint.getId());
		}
		if ("name".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fEndPoint.getDisplayName());
		}
		if ("iconUrl".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, fEndPoint.getIcon());
		}
		return super.getChildResource(attribute, parameters);
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return fEndPoint.getDisplayName();
	}


	@Override
	public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		// The server start time is returned instead of a time taken from the descriptor, so the
		// value stays the same until the server restarts.
		return ResourceUtils.getServerStartTime();
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		// Returning null leaves this resource without an entity tag.
		return null;
	}

	
}
