/*
 * Base for the resources here that answer GET, POST, PUT and DELETE by handing a resource to
 * ResourceRepresentationRegistry for a representation. GET and PUT first compare the request's
 * conditional headers with the subclass's ETag and last-modified time, answering 412 or 304
 * without building a representation; POST and PUT delegate the work to createResource and
 * updateResource, which subclasses override. An exception thrown while handling a request is
 * caught and answered with the representation of an ErrorResource wrapping it.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceRepresentationRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.UnsupportedMediaTypeException;
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;
import com.ibm.team.workitem.service.internal.roa.representations.AbstractResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.representations.StatusResourceRepresentation;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IPath;

public abstract class Resource implements IResource {

	private final ResourceContext fContext;
	private final String fType;
	/**
	 * Loaded on first use by getMapping and reused for this resource's lifetime.
	 */
	private Mapping fMapping;


	/*
	 * object initialization methods
	 */

	public Resource(ResourceContext context, String type) {
		fContext = context;
		fType = type;
	}

	protected ResourceContext getContext() {
		return fContext;
	}

	@Override
	public String getType() {
		return fType;
	}


	/*
	 * CRUD methods
	 */

	@Override
	public IResourceRepresentation get(IResourceRequest request) {
		try {
			String nsETag = getETag();
			String inmETag = request.getStringHeader("If-None-Match");
			String imETag = request.getStringHeader("If-Match");

			// A failed If-Match is checked first, so a precondition failure wins over any 304; it
			// applies only when both the client and the resource have an ETag.
			if ((imETag != null) && (nsETag != null)) {
				if (!ResourceUtils.eTagsMatch(nsETag, imETag)) {
					return new StatusResourceRepresentation(412);
				}
			}

			Timestamp imsDate = request.getDateHeader("If-Modified-Since");
			Timestamp nsModified = getLastModified();

			String h_pragma = request.getStringHeader("Pragma");
			String h_cc = request.getStringHeader("Cache-Control");

			// Either header set to exactly "no-cache" forces a full response, bypassing the 304
			// path below.
			boolean nocache = "no-cache".equals(h_pragma) || "no-cache".equals(h_cc);
			boolean eTagsMatch = ResourceUtils.eTagsMatch(nsETag, inmETag);
			boolean isModified = ResourceUtils.isModifiedSince(nsModified, imsDate);

			if (!nocache) {
				// Example: the client sends an If-None-Match equal to the current ETag, or an
				// If-Modified-Since for which isModifiedSince reports no change; the answer is 304
				// carrying the current ETag, timestamp and max age.
				if (((inmETag != null) && eTagsMatch) || ((imsDate != null) && !isModified)) {
					StatusResourceRepresentation rep =
							new StatusResourceRepresentation(304);
					rep.setETag(nsETag);
					rep.setLastModified(nsModified);
					rep.setMaxAge(getMaxAge());
					return rep;
				}
			}

			IResourceRepresentation rep = getRepresentation(this, request);
			// Representations from the registry that aren't AbstractResourceRepresentation can't
			// take these headers, so they are returned untouched.
			if (!(rep instanceof AbstractResourceRepresentation)) {
				return rep;
			}

			AbstractResourceRepresentation arr = (AbstractResourceRepresentation)rep;
			arr.setETag(nsETag);
			arr.setLastModified(nsModified);
			arr.setMaxAge(getMaxAge());
			return arr.resolve();
		} catch (Exception e) {
			ErrorResource errorResource = new ErrorResource(e);
			return errorResource.get(request);
		}
	}

	protected abstract Timestamp getLastModified() throws TeamRepositoryException, BadRequestException;

	protected abstract String getETag() throws TeamRepositoryException, BadRequestException;

	protected int getMaxAge() {
		return ResourceUtils.maxAgeDefault();
	}

	@Override
	public IResourceRepresentation post(IResourceRequest request) {
		try {
			// store is true, so the subclass is asked to persist the new resource; the default
			// throws UnsupportedOperationException, which the catch below turns into an error
			// response.
			IResource newResource = createResource(request.getParameters(), true);

			IResourceRepresentation rep = getRepresentation(newResource, request);
			if (!(rep instanceof AbstractResourceRepresentation)) {
				return rep;
			}

			AbstractResourceRepresentation arr = (AbstractResourceRepresentation)rep;
			arr.setStatus(201);
			// ETag and last modified come from the new resource, not this one, and are null when
			// it isn't a Resource.
			arr.setETag((newResource instanceof Resource) ? ((Resource)newResource).getETag() : null);
			arr.setLastModified((newResource instanceof Resource) ? ((Resource)newResource).getLastModified() : null);
			return arr.resolve();
		} catch (Exception e) {
			ErrorResource errorResource = new ErrorResource(e);
			return errorResource.get(request);
		}
	}

	public IResource createResource(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		// by default posting is not supported, should be implemented by the subclass
		throw new UnsupportedOperationException();
	}

	@Override
	public IResourceRepresentation put(IResourceRequest request) {
		try {
			String nsETag = getETag();
			String imETag = request.getStringHeader("If-Match");

			// An empty If-Match is ignored here, unlike in get, where any non-null value is
			// compared.
			if ((nsETag != null) && (imETag != null) && (imETag.length() != 0)) {
				if (!ResourceUtils.eTagsMatch(nsETag, imETag)) {
					return new StatusResourceRepresentation(412);
				}
			}

			IResource updatedResource = updateResource(request.getParameters(), true);

			IResourceRepresentation rep = getRepresentation(updatedResource, request);
			if (!(rep instanceof AbstractResourceRepresentation)) {
				return rep;
			}

			// Unlike get and post, no ETag, last-modified time or status is set on the update's
			// representation.
			AbstractResourceRepresentation arr = (AbstractResourceRepresentation)rep;

			return arr.resolve();
		} catch (Exception e) {
			ErrorResource errorResource = new ErrorResource(e);
			return errorResource.get(request);
		}
	}

	public IResource updateResource(RequestParameters parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		// by default updating is not supported, should be implemented by the subclass
		throw new UnsupportedOperationException();
	}

	@Override
	public IResourceRepresentation delete(IResourceRequest request) {
		// by default deletion is not supported
		return StatusResourceRepresentation.METHOD_NOT_ALLOWED;
	}


	/*
	 * other IResource interface methods
	 */

	@Override
	public IPath getPath() {
		// Resources built without a context have no path.
		if (fContext == null) {
			return null;
		}

		return fContext.getPath();
	}


	/*
	 * other helper methods
	 */

	private IResourceRepresentation getRepresentation(IResource resource, IResourceRequest request) throws UnsupportedMediaTypeException {
		return ResourceRepresentationRegistry.getInstance().getRepresentation(resource, request);
	}

	protected Mapping getMapping() throws TeamRepositoryException {
		if (fMapping == null)
			fMapping = Mapping.getInternalMapping();

		return fMapping;
	}
}
