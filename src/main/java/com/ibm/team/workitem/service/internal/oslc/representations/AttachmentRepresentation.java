/*
 * Streams an attachment's stored file as the response, and supplies the matching
 * Content-Disposition and Content-Length header values. All three methods resolve the attachment
 * through getAttachment, which casts the resource to AttachmentResource, so this representation is
 * meant only for attachment resources. The header methods return null when the lookup fails.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.resources.AttachmentResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.UnsupportedEncodingException;

/**
 * Renders the attachment file
 * 
 *
 */
public class AttachmentRepresentation extends AbstractResourceRepresentation {
	/**
	 * Passed to ContentResourceRepresentation so that it can read the attachment's stored bytes.
	 */
	private IContentService fContentService;

	/**
	 * @param resource
	 * @param request
	 * @param contentType
	 * @param baseURL
	 * @param contentService
	 */
	public AttachmentRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL, IContentService contentService) {
		super(resource, request, contentType, baseURL);
		fContentService = contentService;
	}

	@SuppressWarnings("restriction")
	@Override
	public IResponseContent render() throws Exception {
		return new ContentResourceRepresentation(getAttachment().getContent(), fContentService);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.representations.AbstractResourceRepresentation#getContentDisposition()
	 */
	@Override
	public String getContentDisposition() {
		// Stays null if the attachment cannot be found or the request is bad, so no disposition
		// value is produced in that case.
		String contentDisposition = null;
		try {
			contentDisposition = HttpUtils.createContentDispositionForAttachment(getAttachment());
		} catch (TeamRepositoryException e) {
			// We will intentionally return null
		} catch (BadRequestException e) {
			// We will intentionally return null
		}
		return contentDisposition;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.representations.AbstractResourceRepresentation#getContentLength()
	 */
	@Override
	public String getContentLength() {
		String contentLength = null;
		try {
			IContent content = getAttachment().getContent();
			// The raw byte count is written as decimal text, encoded as ISO-8859-1 and decoded
			// with the default charset. Digits are ASCII, so under an ASCII-compatible default a
			// length of 2048 yields "2048".
			contentLength = new String(
					Long.toString(content.getRawLength()).getBytes(HttpUtil.CharsetEncoding.ISO8859.toString()));
		} catch (TeamRepositoryException e) {
			contentLength = null;
		} catch (BadRequestException | UnsupportedEncodingException e) {
			contentLength = null;
		}
		
		return contentLength;
	}

	/**
	 * Each call looks up the item again through the resource. A resource that is not an
	 * AttachmentResource causes a ClassCastException, which the header methods do not catch.
	 */
	protected IAttachment getAttachment() throws BadRequestException, TeamRepositoryException {
		return ((AttachmentResource)super.getResource()).findItem();
	}
}
