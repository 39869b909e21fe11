/*
 * Serves the raw content of a work item attachment in answer to HTTP GET. The request URI becomes
 * a repository location, which is resolved to the attachment item. The attachment's content
 * metadata sets the response headers before the bytes are streamed from the content service. Any
 * failure along the way is logged and answered with a 500 error.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.workitem.common.internal.rest.IAttachmentRestService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttachmentContentService extends TeamRawService implements IAttachmentRestService {

    @Override
    public void perform_GET(String uriString, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            internalPerformGet(uriString, request, response);
        } catch (Exception e) {
            getLog().warn(Messages.getString("AttachmentContentService.INVALID_REQUEST"), e); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Messages.getString("AttachmentContentService.INVALID_REQUEST")); //$NON-NLS-1$
        }
    }

    private void internalPerformGet(String uriString, HttpServletRequest request, HttpServletResponse response) throws URISyntaxException, TeamRepositoryException, IOException {
        URI uri = new URI(uriString);
        Location location = Location.location(uri);
        ILocationService locationService = ((ILocationService) getService(ILocationService.class));
        // The cast expects the location to name an attachment. Any other item type raises
        // ClassCastException, which perform_GET reports as a 500 error.
        IAttachment attachment = (IAttachment)locationService.resolveItem(location, null);
        IContent content = attachment.getContent();

        // The stored content type goes through SecurityHelper's untrusted-request mapping instead
        // of being echoed directly.
        response.setContentType(SecurityHelper.getContentTypeForUntrustedRequest(content.getContentType()));
        String l = new String(Long.toString(content.getRawLength()).getBytes("iso-8859-1")); //$NON-NLS-1$
        response.setHeader("Content-Length", l); //$NON-NLS-1$
        // The int length is set only below 2 GiB, where the cast cannot wrap; the explicit
        // Content-Length header above covers larger content.
        if (content.getRawLength() <= Integer.MAX_VALUE) {
            response.setContentLength((int) content.getRawLength());
        }
        response.addHeader("Content-Disposition", HttpUtils.createContentDispositionForAttachment(attachment)); //$NON-NLS-1$

        // Last-Modified lets clients reuse cached content
        long lastModifiedTime = attachment.modified().getTime();
        response.setDateHeader("Last-Modified", lastModifiedTime); //$NON-NLS-1$

        IContentService contentService =  ((IContentService) getService(IContentService.class));
        // Streaming comes last because headers must be set before the body is written and the
        // response is committed.
        contentService.retrieveContent(content, response.getOutputStream());
    }

}
