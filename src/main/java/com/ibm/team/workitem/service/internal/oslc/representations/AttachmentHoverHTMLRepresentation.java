/*
 * Serves an attachment for the hover request in one of two ways: PDF files are streamed inline as
 * the file itself, and everything else gets the HTML hover preview from the superclass. One
 * private check decides which applies. render, getContentDisposition and getContentType each run
 * that check again, so these three methods agree only as long as the Accept header and the
 * attachment's content type give the same answer each time. A nested handler builds the
 * representation from the auditable server and content services.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.resources.AttachmentResource;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

public class AttachmentHoverHTMLRepresentation extends AttachmentSmallHoverHTMLRepresentation {
	
	/**
	 * Registered as a service so that it can look up the auditable server and content service that
	 * each new representation needs.
	 */
	static public final class Handler extends AbstractService implements IRepresentationHandler {
		
		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
			IContentService contentServince = (IContentService)getService(IContentService.class);
			return new AttachmentHoverHTMLRepresentation(resource, request, contentType, auditableServer, contentServince);
		}
	}
	
	/**
	 * Kept only for the inline path, where the raw attachment content is streamed through a
	 * ContentResourceRepresentation.
	 */
	private IContentService fContentService; 
	
	public AttachmentHoverHTMLRepresentation(IResource resource, IResourceRequest request, ContentType contentType, IAuditableServer auditableServer, IContentService contentService) {
		super(resource, request, contentType, auditableServer);
		fContentService = contentService;
	}
	
	@Override
	public IResponseContent render() throws Exception {
		// For an inline PDF, the file content is returned directly instead of hover HTML.
		return handleAsInlineFile() 
				? new ContentResourceRepresentation(((AttachmentResource)getResource()).findItem().getContent(), fContentService)
				: super.render();
	}
	
	@Override
	public String getContentDisposition() {
		// If the inline check or the item lookup throws, the superclass disposition is used
		// instead, so this method never propagates an exception.
		try {
			return handleAsInlineFile() 
					? HttpUtils.createContentDisposition(HttpUtils.ContentDisposition.INLINE, ((AttachmentResource)getResource()).findItem().getName())
					: super.getContentDisposition();
		} catch (Exception e) {
			return super.getContentDisposition();
		}
	}
	
	@Override
	public ContentType getContentType() {
		try {
			// Reports PDF for inline files so that the response type matches the streamed bytes;
			// on failure it falls back to the hover HTML type.
			return handleAsInlineFile() 
					? ContentType.PDF
					: super.getContentType();
		} catch (Exception e) {
			return super.getContentType();
		}
	}
	
	/**
	 * @return true if the Accept header accepts any type or "application/pdf" and the resource is a file attachment of type "application/pdf". False otherwise. 
	 */
	private boolean handleAsInlineFile() {
		try {
			// Any exception here, whether in reading the header, looking up the item or matching
			// the content, makes the method return false, so errors send the request down the HTML
			// preview path. The header test uses substring containment, so an Accept value that
			// lists several types matches if any of them is the wildcard or PDF.
			final String acceptHeader = getRequest().getRequest().getHeader("Accept"); //$NON-NLS-1$
			if ((getResource() instanceof AttachmentResource) && 
				(acceptHeader.contains(ContentType.ANY.getValue()) || acceptHeader.contains(ContentType.PDF.getValue())) && //$NON-NLS-1$
				(this.contentMatches(((AttachmentResource)getResource()).findItem(), ContentType.PDF.getValue()))) { //$NON-NLS-1$
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
