package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.util.InternalContentTypeUtils;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IErrorResource;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.UnacceptableMediaTypeException;
import com.ibm.team.workitem.service.internal.oslc.resources.AttachmentResource;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleResponseContent;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupBuilder;

import org.eclipse.core.runtime.content.IContentType;

public class AttachmentSmallHoverHTMLRepresentation extends AbstractHoverHTMLRepresentation {
	private final static String SUPPORTED_VIDEO_FORMATS_URL = "http://www.w3.org/wiki/HTML/Elements/video#Formats_and_Codecs"; //$NON-NLS-1$
	protected static final IContentType NULL_CONTENT_TYPE = null;
	
	static public final class Handler extends AbstractService implements IRepresentationHandler {
		
		@Override
		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			IAuditableServer auditableServer = getService(IAuditableServer.class);
			return new AttachmentSmallHoverHTMLRepresentation(resource, request, contentType, auditableServer);
		}
	}

	private IAuditableServer fAuditableServer;
	
	public AttachmentSmallHoverHTMLRepresentation(IResource resource, IResourceRequest request, ContentType contentType, IAuditableServer auditableServer) {
		// The repository URI of the auditable server serves as the base URL, so the server must
		// not be null.
		super(resource, request, contentType, auditableServer.getRepositoryURI());
		fAuditableServer = auditableServer;
	}
	
	@Override
	public IResponseContent render() throws Exception {
		// Error resources get HTML from createErrorHtml, and any resource that is neither an error
		// nor an attachment is refused as unacceptable.
		if (getResource() instanceof IErrorResource) {
			StringBuilder errorContent = createErrorHtml((IErrorResource)getResource());
			return new SimpleResponseContent(getContentType(), getCharset(), errorContent.toString());
			
		} else if (getResource() instanceof AttachmentResource) {
			AttachmentResource resource = (AttachmentResource)getResource();
			IAttachment attachment = resource.findItem();
			return new SimpleResponseContent(getContentType(), getCharset(), renderContent(attachment));
		} else {
			throw new UnacceptableMediaTypeException(getContentType().getValue());
		}
	}

	private String renderContent(IAttachment attachment) throws TeamRepositoryException, BadRequestException {
		MarkupBuilder markupBuilder = new MarkupBuilder();
		createHead(markupBuilder);
		createBody(attachment, markupBuilder);
		return markupBuilder.toString();
	}

	/**
	 * Adds to <code>markupBuilder</code> content of the &lt;head&gt; HTML tag
	 */
	private void createHead(MarkupBuilder markupBuilder) {
		markupBuilder.xml("<head>"); //$NON-NLS-1$
		markupBuilder.xml(String.format("<meta http-equiv=\"content-type\" content=\"text/html; charset=%s\">", getCharset().name())); //$NON-NLS-1$
		// The resize handler must be part of the head because the body's onload calls handleSize.
		createResizeHandler(markupBuilder);
		// The video error script must be defined before the body, since the source element calls
		// handleVideoError from its onerror attribute.
		createVideoError(markupBuilder);
		markupBuilder.xml("</head>"); //$NON-NLS-1$
	}

	/**
	 * Adds to <code>markupBuilder</code> an HTML script to handle video errors.
	 * On error the script replaces the video element with a div holding the video's inner content,
	 * so the fallback messages with the supported formats are shown.
	 */
	private void createVideoError(MarkupBuilder markupBuilder) {
		markupBuilder.xml("\n<script type=\"text/javascript\">\n") //$NON-NLS-1$
			.xml("function handleVideoError(event) {\nvar d = document.createElement('div');\nvar v = event.target.parentNode;\nd.innerHTML = v.innerHTML;\nv.parentNode.replaceChild(d, v);\n};\n") //$NON-NLS-1$
			.xml("</script>\n");  //$NON-NLS-1$
	}

	/**
	 * Adds to <code>markupBuilder</code> content of the &lt;body&gt; HTML tag.
	 * Images and videos are embedded from the attachment URL.
	 * If the attachment content type is not a supported type a message is added notifying that a preview for the attachment cannot be displayed.
	 * If the attachment content type is video and the video cannot be played, information about supported formats will be displayed.
	 */
	private void createBody(IAttachment attachment, MarkupBuilder markupBuilder) {
		markupBuilder.xml("<body onload=\"handleSize();\">"); //$NON-NLS-1$
		createContent(attachment, markupBuilder);
		markupBuilder.xml("</body>"); //$NON-NLS-1$
	}

	private void createContent(IAttachment attachment, MarkupBuilder markupBuilder) {
		String attachmentUrl = ItemURI.createAttachmentURI(fAuditableServer, attachment.getId()).toString();
		// Images and videos are matched by MIME-type prefix; anything else only gets a localized
		// message that links to the attachment URL.
		if (contentMatches(attachment, "image/")) { //$NON-NLS-1$
			markupBuilder.image(attachmentUrl, attachment.getName(), "width: 100%; display: block; margin: auto; height: auto;"); //$NON-NLS-1$
		} else if (contentMatches(attachment, "video/")) { //$NON-NLS-1$
			video(markupBuilder, attachmentUrl, "display: block; margin: auto; width: 100%; height: 95%;"); //$NON-NLS-1$
		} else {
			markupBuilder.spacedContent(
					NLS.bind(Messages.getString("AttachmentHoverHTMLRepresentation.PREVIEW_NOT_AVAILABLE"), attachmentUrl), "color: #666;"); //$NON-NLS-1$
		}
	}

	/**
	 * @return true if the attachment's contentType contains <code>aString</code>, otherwise it returns false
	 */
	protected boolean contentMatches(IAttachment attachment, String aString) {
		// The MIME type guessed from the file name is the fallback; the stored content type wins
		// unless it is missing or the unknown value.
		String contentType = InternalContentTypeUtils.getMIMEType(attachment.getName(), NULL_CONTENT_TYPE);
		IContent content = attachment.getContent();
		if (content != null && content.getContentType() != null) {
			contentType = content.getContentType().equals(ContentType.UNKNOWN.getValue()) ? contentType : content.getContentType();
		}
		// This is a substring test, so the prefix "image/" matches "image/png" and the full value
		// "application/pdf" matches only that type.
		return contentType.contains(aString);
	}
	
	@SuppressWarnings("unused")
	private StringBuilder createErrorHtml(IErrorResource resource) { // TODO - finish implementing createErrorHtml
		return new StringBuilder();
	}

	private MarkupBuilder video(MarkupBuilder builder, String src, String styles) {
		return builder.xml(new StringBuilder("<video border=\"0\" style=\"").append(styles).append("\" controls>").toString()) //$NON-NLS-1$ //$NON-NLS-2$
				.xml("<source src=\"") //$NON-NLS-1$
					.plain(src)
				.xml("\" onerror=\"handleVideoError(event)\"></source>") //$NON-NLS-1$
				.spacedContent(
						new StringBuilder("<p>") //$NON-NLS-1$
						 .append(NLS.bind(Messages.getString("AttachmentHoverHTMLRepresentation.VIDEO_CANNOT_BE_DISPLAYED"), src)) //$NON-NLS-1$
						 .append("</p>").toString(), "color: #666;") //$NON-NLS-1$ //$NON-NLS-2$
				.spacedContent(
						new StringBuilder("<p>") //$NON-NLS-1$
						 .append(NLS.bind(Messages.getString("AttachmentHoverHTMLRepresentation.SUPPORTED_VIDEO_FORMATS"), AttachmentSmallHoverHTMLRepresentation.SUPPORTED_VIDEO_FORMATS_URL)) //$NON-NLS-1$
						 .append("</p>").toString(), "color: #666;") //$NON-NLS-1$ //$NON-NLS-2$
				.xml("</video>"); //$NON-NLS-1$
	}
}
