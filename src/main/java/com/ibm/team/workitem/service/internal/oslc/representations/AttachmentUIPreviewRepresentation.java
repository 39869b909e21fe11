/*
 * Produces the compact-rendering preview for attachments, using the generic UI preview but with an
 * attachment-specific title and fixed preview dimensions. When the item is an attachment with
 * content, the title is extended to include the attachment id, the original title and the size in
 * kilobytes. All other items keep the inherited title. The nested handler gets the label provider
 * from the foundation server service and uses the public repository URL as the base URL.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.foundation.service.IServerLabelProvider;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.service.internal.oslc.IRepresentationHandler;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;

/**
 * Generate an expanded content hover preview specifically for attachments.
 */
public class AttachmentUIPreviewRepresentation extends UIPreviewRepresentation {

	/**
	 * Builds a new representation for each request, taking the label provider from the foundation
	 * server service.
	 */
	static public final class Handler extends AbstractService implements IRepresentationHandler {
		public IResourceRepresentation createResourceRepresentation(IResource resource, IResourceRequest request, ContentType contentType) {
			IFoundationServerService foundationServerService = getService(IFoundationServerService.class);
			IServerLabelProvider labelProvider = foundationServerService.getServerLabelProvider();
			return new AttachmentUIPreviewRepresentation(resource, request, getPublicRepositoryURL(), labelProvider);
		}
	}

	public AttachmentUIPreviewRepresentation(IResource resource, IResourceRequest request, String baseURL, IServerLabelProvider labelProvider) {
		super(resource, request, baseURL, labelProvider);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.oslc.representations.UIPreviewRepresentation#getTitle(com.ibm.team.repository.common.IAuditable)
	 */
	@Override
	protected String getTitle(final IAuditable item) throws TeamRepositoryException {
		// The inherited title is computed first, so it appears inside the attachment message or is
		// returned unchanged.
		String title = super.getTitle(item);

		// Items that are not attachments, such as the owning work item, keep the plain title.
		if (!(item instanceof IAttachment)) {
			return title;
		}

		IAttachment attachment = (IAttachment) item;
		IContent attachmentContent = attachment.getContent();
		// An attachment without content keeps the plain title, since no size can be reported.
		if (attachmentContent != null) {
			// The size is raw bytes divided by 1024 using integer division, so 1500 bytes shows as
			// 1 and anything under 1024 bytes shows as 0.
			title = NLS.bind(Messages.getString("AttachmentUIPreviewRepresentation.ATTACHMENT_FILE_INFORMATION"), attachment.getId(), title, Long.valueOf(attachmentContent.getRawLength()/1024)); //$NON-NLS-1$
		}

		return title;
	}

	/**
	 * The small and large preview sizes are given in em units, so they scale with the font size.
	 */
	@Override
	protected String getPreferredWidthForSmallPreview() {
		return "38em"; //$NON-NLS-1$
	}

	@Override
	protected String getPreferredHeightForSmallPreview() {
		return "22em"; //$NON-NLS-1$
	}

	@Override
	protected String getPreferredWidthForLargePreview() {
		return "90em"; //$NON-NLS-1$
	}

	@Override
	protected String getPreferredHeightForLargePreview() {
		return "60em"; //$NON-NLS-1$
	}

	/**
	 * Unlike the preferred sizes, the initial height is a fixed pixel value.
	 */
	@Override
	protected String getInitialHeightForPreview() {
		return "125px"; //$NON-NLS-1$
	}
}
