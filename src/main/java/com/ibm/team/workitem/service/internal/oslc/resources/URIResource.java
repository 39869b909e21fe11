/*
 * Carries a single URI as both a resource and its own representation; UIModuleResource returns it
 * after creating a draft. Only the URI and the default max age carry values. The type, ETag,
 * timestamp, content fields and version are all null, and delete throws
 * UnsupportedOperationException.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.net.URI;
import java.nio.charset.Charset;
import java.sql.Timestamp;

public class URIResource implements IResource, IResourceRepresentation {

	/**
	 * Set once in the constructor; no null check is made.
	 */
	private final URI fURI;

	public URIResource(URI uri) {
		fURI = uri;
	}

	@Override
	public IResourceRepresentation getRepresentation(IResourceRequest request)
			throws UnacceptableMediaTypeException {
		return this;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public URI getURI() {
		// Returns the URI given to the constructor, unchanged.
		return fURI;
	}

	@Override
	public String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public Timestamp getLastModified() throws TeamRepositoryException,
			BadRequestException {
		return null;
	}

	@Override
	public int getMaxAge() {
		// Uses the shared default cache age rather than a value of its own.
		return HttpUtils.maxAgeDefault();
	}

	@Override
	public String getRepresentationURL() throws Exception {
		// Null here, unlike UIModuleResource, which answers with its module path.
		return null;
	}

	@Override
	public IResponseContent render() throws Exception {
		return null;
	}

	@Override
	public ContentType getContentType() {
		return null;
	}

	@Override
	public Charset getCharset() {
		return null;
	}

	@Override
	public Version getVersion() {
		return null;
	}

	@Override
	public String getContentDisposition() {
		return null;
	}

	@Override
	public String getContentLength() {
		return null;
	}

	@Override
	public void delete() throws TeamRepositoryException {
		throw new UnsupportedOperationException();
	}

}
