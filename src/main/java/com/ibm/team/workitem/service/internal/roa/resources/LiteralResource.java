/*
 * Presents one enumeration literal as a composite resource with identifier, name and icon URL
 * attributes. Its last-modified time and ETag are taken from the parent EnumerationResource, so
 * caching of a literal follows its enumeration. A null literal is tolerated: it yields no children
 * and an empty title.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

import java.sql.Timestamp;

public class LiteralResource extends CompositeResource {

	private final ILiteral fLiteral;
	/**
	 * Must not be null: getLastModified and getETag call it without a check.
	 */
	private final EnumerationResource fParent;

	public LiteralResource(ResourceContext context, EnumerationResource parent, ILiteral iLiteral) {
		super(context, "literal"); //$NON-NLS-1$
		this.fLiteral = iLiteral;
		this.fParent = parent;
	}

	public ILiteral getLiteral() {
		return fLiteral;
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters params)
			throws TeamRepositoryException, BadRequestException {
	
		// With no literal, every attribute lookup returns null, including the ones the superclass
		// would handle.
		if (fLiteral == null) {
			return null;
		}
		String id = attribute.getIdentifier();

		if ("identifier".equals(id)) { //$NON-NLS-1$
			// The external identifier is the string form of the literal's identifier object.
			return getResource(
					attribute,
					fLiteral.getIdentifier2().getStringIdentifier());
		} else if ("name".equals(id)) { //$NON-NLS-1$
			return getResource(attribute, fLiteral.getName());
		} else if ("iconUrl".equals(id)) { //$NON-NLS-1$
			return getResource(attribute, fLiteral.getIconURL());
		}

		return super.getChildResource(attribute, params);
	}

	@Override
	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		return fLiteral == null ? "" : fLiteral.getName();
	};
	
	@Override
	public Timestamp getLastModified() throws TeamRepositoryException,
			BadRequestException {
		return fParent.getLastModified();
	}
	
	@Override
	protected String getETag() throws TeamRepositoryException,
			BadRequestException {
		return fParent.getETag();
	}


}
