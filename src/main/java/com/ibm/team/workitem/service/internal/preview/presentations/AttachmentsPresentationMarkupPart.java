/*
 * Renders the attachments linked to a work item in a preview. It resolves the item's attachment
 * references to attachment records, splits them by file extension into images and other files, and
 * sorts each group by attachment id. Images become one row of inline pictures, each linking to its
 * attachment, and other files become one row of text links. A stylesheet for both is stored in the
 * shared head definitions. When the item has no attachment references, nothing is written, not
 * even the stylesheet.
 */
package com.ibm.team.workitem.service.internal.preview.presentations;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

public class AttachmentsPresentationMarkupPart extends PresentationMarkupPart {
	static final String ID = "com.ibm.team.workitem.kind.internal.attachments"; //$NON-NLS-1$

	private static final boolean INLINE_IMAGES = true;
	
	private static final String CSS_KEY = "com.ibm.team.workitem.service.internal.preview.presentations.AttachmentsPresentationHoverPart"; //$NON-NLS-1$

	@Override
	public void fillPartName(MarkupBuilder builder, IProgressMonitor monitor) {
		String label = getLabel();
		if (label == null) {
			label = Messages.getClientString("AttachmentsPresentationMarkupPart_ATTACHMENTS"); //$NON-NLS-1$
		}
		builder.plain(label);
	}

	@Override
	public void fillPartContent(MarkupBuilder builder, IProgressMonitor monitor) throws TeamRepositoryException {
		// References are resolved through the work item service, and only those on the attachment
		// end point are kept.
		IWorkItemReferences resolved = getWorkItemCommon().resolveWorkItemReferences(getItem(), monitor);
		List<IReference> attachmentRefs = resolved.getReferences(WorkItemEndPoints.ATTACHMENT);

		// Returning here also keeps the stylesheet out of the head definitions for items without
		// attachments.
		if (attachmentRefs.isEmpty()) {
			return;
		}

		List<IAttachment> attachments = resolveAll(attachmentRefs, monitor);
		List<IAttachment> images = new ArrayList<IAttachment>();
		List<IAttachment> others = new ArrayList<IAttachment>();

		Comparator<IAttachment> sorter = new Comparator<IAttachment>() {
			public int compare(IAttachment o1, IAttachment o2) {
				// Sorts by id in ascending order by comparing ids directly rather than subtracting
				// them, so no int overflow can occur; for example, ids 12, 3 and 7 sort as 3, 7,
				// 12.
				return o1.getId() < o2.getId() ? -1 : o1.getId() == o2.getId() ? 0 : 1;
			}
		};

		for (IAttachment attachment : attachments) {
			// Lower-casing with Locale.ROOT makes the extension test ignore case the same way
			// under any default locale. For example, "Screen.PNG" counts as an image, while
			// "photo.webp" or a name without an extension goes to others.
			String name = attachment.getName().toLowerCase(Locale.ROOT);
			if (name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".jpg") || name.endsWith(".jpeg")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				images.add(attachment);
			} else { 
				others.add(attachment);
			}
		}

		Collections.sort(images, sorter);
		Collections.sort(others, sorter);

		// The image row's opening and closing tags are written only when at least one image
		// exists, so an item with only non-image attachments gets no empty row.
		if (!images.isEmpty()) {
			builder.xml("<tr>"); //$NON-NLS-1$
			builder.xml("<td>"); //$NON-NLS-1$
			builder.xml("<div style=\"width: 100%;\">"); //$NON-NLS-1$
		}

		for (IAttachment attachment : images) {
			URI uri = toURI(attachment);

			// The alt text is bound from a localized pattern with id and name, then escaped,
			// because it is concatenated straight into the double-quoted attribute below.
			String alt = escapeAttribute(NLS.bind(Messages.getClientString("AttachmentsPresentationMarkupPart_ATTACHMENT_ID_NAME"), Integer.valueOf(attachment.getId()), attachment.getName())); //$NON-NLS-1$
			// The same URI serves as both link target and image source, so the picture shown is
			// the attachment itself; the stylesheet's 550px max-width scales wide images down.
			String photoVal = "<a href=\"" + uri + "\"><img alt=\"" + alt + "\" class=\"attachment\" src=\"" + uri + "\"></a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			builder.xml(photoVal);
		}

		if (!images.isEmpty()) {
			builder.xml("</div>"); //$NON-NLS-1$
			builder.xml("</td>"); //$NON-NLS-1$
			builder.xml("</tr>"); //$NON-NLS-1$		
		}

		if (!others.isEmpty()) {
			builder.xml("<tr>"); //$NON-NLS-1$
			// The label cell is left open so the links below go into the same cell; it is closed
			// after the loop.
			builder.xml("<td class=\"attachmentKindLabel\">").plain(Messages.getClientString("AttachmentsPresentationMarkupPart_OTHER_ATTACHMENTS")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (IAttachment attachment : others) {
			URI uri = toURI(attachment);
			// This pattern receives the name before the id, the reverse of the alt-text pattern
			// above.
			builder.link(uri.toString(), NLS.bind(Messages.getClientString("AttachmentsPresentationMarkupPart_ID_NAME"), attachment.getName(), Integer.valueOf(attachment.getId()))); //$NON-NLS-1$
			builder.xml("<br />"); //$NON-NLS-1$						
		}

		if (!others.isEmpty()) {
			builder.xml("</td>"); //$NON-NLS-1$
			builder.xml("</tr>"); //$NON-NLS-1$
		}

		// create the CSS stylesheet
		if (!attachmentRefs.isEmpty()) {
			// The style block goes under a fixed key, so rendering again replaces the same entry
			// instead of adding another.
			StringBuilder css = new StringBuilder();
			css.append("<style type=\"text/css\">"); //$NON-NLS-1$
			css.append("img.attachment {border: 1px solid gray; max-width: 550px; vertical-align: top; margin-bottom: 5px; margin-right: 5px;");   //$NON-NLS-1$
			css.append("-ms-interpolation-mode:bicubic;"); //$NON-NLS-1$
			css.append("}"); //$NON-NLS-1$

			css.append("td.attachmentKindLabel { padding-left:5px; padding-right:10px; font-weight:normal; vertical-align:top; }"); //$NON-NLS-1$
			css.append("</style>"); //$NON-NLS-1$
			getHeadDefinitions().put(CSS_KEY, css.toString());
		}
	}

	/**
	 * Escapes text for use inside a double-quoted HTML attribute value.
	 */
	private static String escapeAttribute(String text) {
		// Null passes through unchanged.
		if (text == null) {
			return null;
		}
		// Ampersands are replaced first so the entities added by later replacements are not
		// escaped twice; for example, a"b&c becomes a&quot;b&amp;c.
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	private List<IAttachment> resolveAll(List<IReference> attachmentRefs, IProgressMonitor monitor) throws TeamRepositoryException {
		List<IAttachment> attachments = new ArrayList<IAttachment>(attachmentRefs.size());
		for (IReference attachmentRef : attachmentRefs) {
			// Only item references whose target is an attachment handle are kept; other references
			// are dropped without notice, so the result can be shorter than the input.
			if (attachmentRef.isItemReference()) {
				IItemHandle referencedItem = ((IItemReference) attachmentRef).getReferencedItem();
				if (referencedItem instanceof IAttachmentHandle) {
					// Each attachment costs one resolve call with the small profile, which
					// supplies the name and id read by fillPartContent.
					IAttachment attachment = (IAttachment) getAuditableCommon().resolveAuditable((IAttachmentHandle) referencedItem, IAttachment.SMALL_PROFILE, monitor);
					attachments.add(attachment);
				}
			}
		}
		return attachments;
	}
}
