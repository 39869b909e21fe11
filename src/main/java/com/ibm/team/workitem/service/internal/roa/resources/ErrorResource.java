/*
 * Wraps an exception as a resource that answers delete, get, post and put the same way: it asks
 * the representation registry for a representation of itself that suits the request. Abstract
 * representations are resolved before being returned. When no representation fits the requested
 * media type, a bare status derived from the exception is returned instead. The resource has no
 * path and no type.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.workitem.service.internal.roa.IErrorResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.ResourceRepresentationRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.UnsupportedMediaTypeException;
import com.ibm.team.workitem.service.internal.roa.representations.AbstractResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.representations.StatusResourceRepresentation;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

public class ErrorResource implements IErrorResource {

	private final Exception fException;

	public ErrorResource(Exception e) {
		// A null exception is rejected here, so getException never returns null and the status
		// mapping has an exception to work from.
		Assert.isNotNull(e);
		fException= e;
	}

	public Exception getException() {
		return fException;
	}

	public IResourceRepresentation delete(IResourceRequest request) {
		return getRepresentation(request);
	}

	public IResourceRepresentation get(IResourceRequest request) {
		return getRepresentation(request);
	}

	public IResourceRepresentation post(IResourceRequest request) {
		return getRepresentation(request);
	}

	public IResourceRepresentation put(IResourceRequest request) {
		return getRepresentation(request);
	}

	private IResourceRepresentation getRepresentation(IResourceRequest request) {
		try {
			IResourceRepresentation representation= ResourceRepresentationRegistry.getInstance().getRepresentation(this, request);
			// Only AbstractResourceRepresentation subclasses need resolve(); other representations
			// are returned exactly as the registry supplied them.
			if (!(representation instanceof AbstractResourceRepresentation)) {
				return representation;
			}
			return ((AbstractResourceRepresentation)representation).resolve();
		} catch (UnsupportedMediaTypeException e) {
			return new StatusResourceRepresentation(ResourceUtils.getHttpStatus(getException()));
		}
	}

	public IPath getPath() {
		return null;
	}

	public String getType() {
		return null;
	}

}
