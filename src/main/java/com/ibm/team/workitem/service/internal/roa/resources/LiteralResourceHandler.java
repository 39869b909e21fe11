package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceHandler;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

/**
 * Recognizes only LiteralResource instances and returns them unchanged from getResourceFor.
 * Because getResource returns null, it never builds a literal from a context; literal resources
 * come only from code that constructs them with their parent enumeration.
 */
public class LiteralResourceHandler extends AbstractService implements
		IResourceHandler {

	public LiteralResourceHandler() {
	}

	@Override
	public IResource getResource(ResourceContext context) {
		// We don't currently have sub-resources for literals, i.e.
		// <rootURI/resource/builder/raw/workflow/enumerations/79/literals/Products51>
		return null;
	}

	@Override
	public boolean canHandle(Object object) {
		// Only already-built literal resources match; raw ILiteral objects are not claimed here.
		return object instanceof LiteralResource;
	}

	@Override
	public IResource getResourceFor(Object object) {
		if (object instanceof LiteralResource) {
			LiteralResource resource = (LiteralResource) object;
			return resource;
		}
		return null; 
	}

}
