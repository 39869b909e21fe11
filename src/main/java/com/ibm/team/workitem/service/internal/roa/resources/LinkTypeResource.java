package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.sql.Timestamp;

/**
 * Serves one link type, chosen by the "id" path variable of its context, as a composite resource.
 * getLinkType resolves the type on first use and caches it in fLinkType, so both getChildResource
 * and getTitle throw ItemNotFoundException for an unregistered id. The children expose the type's
 * id, its user-writable and symmetric flags, and its source and target endpoint descriptors. There
 * is no ETag, and the last-modified time is the server start time.
 */
public class LinkTypeResource extends CompositeResource {

	/**
	 * LinkTypeResourceHandler binds a link type id under this key when it builds a context, and
	 * getLinkType reads it back from the path.
	 */
	public static final String VAR_ID = "id"; //$NON-NLS-1$
	
	private ILinkType fLinkType;
	
	public LinkTypeResource(ResourceContext context) {
		super(context, "linkType"); //$NON-NLS-1$
	}
	
	/**
	 * Resolves the type once per instance; later calls return the cached value without checking
	 * the registry again.
	 */
	private ILinkType getLinkType() throws ItemNotFoundException {
		if (fLinkType == null) {
			String id = getContext().getPathVariable(VAR_ID);
			if (!ILinkTypeRegistry.INSTANCE.isRegistered(id)) {
				// The message is built from the requested id, so the client sees which id was not
				// found.
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(id));
			}
			fLinkType = ILinkTypeRegistry.INSTANCE.getLinkType(id);
		}
		return fLinkType;
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		
		ILinkType type = getLinkType();

		String id = attribute.getIdentifier();
		if ("identifier".equals(id)) { //$NON-NLS-1$
			return getResource(attribute, type.getLinkTypeId());
		} else if ("userWriteable".equals(id)) { //$NON-NLS-1$
			// Flags are computed from the type by WorkItemLinkTypes and boxed so they can be
			// returned as attribute values.
			return getResource(attribute, Boolean.valueOf(WorkItemLinkTypes.isUserWritable(type)));
		} else if ("symmetric".equals(id)) { //$NON-NLS-1$
			return getResource(attribute, Boolean.valueOf(WorkItemLinkTypes.isSymmetric(type)));
		} else if ("sourceEndPoint".equals(id)) { //$NON-NLS-1$
			// Endpoints become nested resources in a child context named after the attribute, here
			// "sourceEndPoint".
			return new EndPointResource(getContext().createChildContext(id), type.getSourceEndPointDescriptor());
		} else if ("targetEndPoint".equals(id)) { //$NON-NLS-1$
			return new EndPointResource(getContext().createChildContext(id), type.getTargetEndPointDescriptor());
		}
		// Attributes not named above are handled by CompositeResource.
		return super.getChildResource(attribute, parameters);
	}
	
	@Override
	public Timestamp getLastModified()
			throws TeamRepositoryException, BadRequestException {
		return ResourceUtils.getServerStartTime();
	}

	@Override
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		// The title is the link type id, so an unregistered id fails here just as it does in
		// getChildResource.
		return getLinkType().getLinkTypeId();
	}
	
	@Override
	protected String getETag() throws TeamRepositoryException,
			BadRequestException {
		return null;
	}
	


}
