/*
 * Describes the comments added to a work item between two versions, either as plain text or as
 * HTML table rows. computeChanges compares only comment counts. When the new version has more
 * comments, it reloads the stored work item with just its comments and returns each new entry
 * whose stored content is non-empty, with its zero-based index and HTML content. Both output
 * methods pass null as the old item on creation, so every comment then counts as added.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.foundation.common.LinkDetector;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ItemURI;
import com.ibm.team.workitem.service.IAuditableServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsChangePresentation implements IChangePresentation {

	/**
	 * Writes the display name as a header, then one indented "added" line per comment, padded by
	 * skip(ret, 14) before the plain text. No added comments (null) yields an empty string. An
	 * empty non-null list still yields the header line.
	 */
	public String getChangeText(LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem,
			IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		List<AddedComment> added = computeChanges(isCreation ? null : oldWorkItem, newWorkItem, accessService);
		StringBuilder ret = new StringBuilder();
		if (added != null) {
			ret.append(attribute.getDisplayName());
			ret.append(":\n"); //$NON-NLS-1$
			Iterator<AddedComment> iter = added.iterator();
			while (iter.hasNext()) {
				ret.append("    "); //$NON-NLS-1$
				ret.append(DefaultChangePresentation.getAddedLabel(lc));
				ret.append(":"); //$NON-NLS-1$
				DefaultChangePresentation.skip(ret, 14);
				ret.append(iter.next().getXmlString().getPlainText());
				ret.append('\n');
			}
		}
		return ret.toString();
	}

	/**
	 * Emits one row per added comment. Only the first row carries the label cell, whose rowspan
	 * equals the number of added comments. That cell links to the first added comment, numbered as
	 * index plus one. Example: old 2, new 4 gives indexes 2 and 3, rowspan 2 and the label number
	 * 3.
	 */
	public String getChangeHTML(LinkDetector detector, LocalizationContext lc, IAttribute attribute, IWorkItem oldWorkItem,
			IWorkItem newWorkItem, boolean isCreation, IAuditableServer accessService) throws TeamRepositoryException {
		List<AddedComment> added = computeChanges(isCreation ? null : oldWorkItem, newWorkItem, accessService);

		StringBuilder ret = new StringBuilder();
		if (added != null) {
			Iterator<AddedComment> iter = added.iterator();
			int i = 0;
			while (iter.hasNext()) {
				AddedComment nextChange = iter.next();
				ret.append("<tr>"); //$NON-NLS-1$
				if (i == 0) {
					String rowspan = Integer.toString(added.size());
					ret.append("<td style=\"white-space:nowrap;\" rowspan=").append(rowspan).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
					URI commentLink = ItemURI.createWorkItemCommentURI(accessService, newWorkItem != null ? newWorkItem
							: oldWorkItem, nextChange.getIndex());
					StringBuilder commentLinkStr = new StringBuilder();
					commentLinkStr.append("<a href=\"").append(commentLink).append("\">"); //$NON-NLS-1$ //$NON-NLS-2$
					commentLinkStr.append(NLS.bind(Messages.getServerString("CommentsChangePresentation.COMMENT_NUMBER"), Integer.valueOf(nextChange.getIndex() + 1))); //$NON-NLS-1$
					commentLinkStr.append("</a>"); //$NON-NLS-1$
					ret.append(NLS.bind(Messages.getServerString("CommentsChangePresentation.COMMENT_N"), XMLString.createFromPlainText(attribute.getDisplayName()) //$NON-NLS-1$
							.getXMLText(), commentLinkStr));
					ret.append("&nbsp;"); //$NON-NLS-1$
					ret.append("</td>"); //$NON-NLS-1$
					
				}
				ret.append("<td>"); //$NON-NLS-1$
				// Each comment is sanitized first, then has links inserted relative to the public
				// repository URI, then is passed through fixXHTML before going into its cell.
				String nextChangeWithLinks = com.ibm.team.workitem.service.internal.util.Utils.insertLinks(
						Utils.sanitize(nextChange.getXmlString()),
						detector,
						newWorkItem != null ? newWorkItem : oldWorkItem,
						accessService.getPublicRepositoryURI());
				ret.append(DefaultChangePresentation.fixXHTML(nextChangeWithLinks));
				ret.append("</td></tr>"); //$NON-NLS-1$
				i++;
			}
		}
		return ret.toString();
	}

	/**
	 * Pairs a comment's zero-based position in the work item with its HTML content.
	 */
	static class AddedComment {
		private XMLString fXmlString;
		private int fIndex;

		AddedComment(int index, XMLString xmlString) {
			fIndex = index;
			fXmlString = xmlString;
		}

		int getIndex()  {
			return fIndex; 
		}

		XMLString getXmlString() {
			return fXmlString;
		}
	}

	/**
	 * Returns null when there is no new item, it has no comments, or the counts match. Otherwise
	 * it returns a list, possibly empty, of the comments past the old count.
	 */
	List<AddedComment> computeChanges(IWorkItem oldWorkItem, IWorkItem newWorkItem, IAuditableServer accessService)
			throws TeamRepositoryException {
		if (newWorkItem == null) {
			return null;
		}
		Comment[] newComments = (Comment[]) newWorkItem.getComments().getContents();
		if (newComments == null || newComments.length == 0) {
			return null;
		}
		Comment[] oldComments = null;
		// With no old item every comment is new, so counting starts at zero.
		if (oldWorkItem == null) {
			oldComments = new Comment[0];
		}
		else {
			oldComments = (Comment[]) oldWorkItem.getComments().getContents();
			if (oldComments == null || oldComments.length == 0) {
				oldComments = new Comment[0];
			}
		}
		// Only the number of comments is compared, so edits to existing
		// comments are not detected.
		if (oldComments.length == newComments.length) {
			return null;
		}
		IWorkItem mostRecent = null;
		ItemProfile<IWorkItem> profile = ItemProfile.createProfile(IWorkItem.ITEM_TYPE,
				new String[] { IWorkItem.COMMENTS_PROPERTY });
		// The emptiness test uses the freshly resolved comments, while the returned content comes
		// from newWorkItem. The reloaded array is expected to be at least as long as newComments.
		mostRecent = (IWorkItem) accessService.resolveAuditable((IAuditableHandle) newWorkItem.getItemHandle(),
				profile, null);

		// Comments are taken to be appended at the end. For example, old 3 and new 5 examines
		// indexes 3 and 4.
		int startingIndex = oldComments.length;
		List<AddedComment> addedComments = new ArrayList<AddedComment>();
		if (mostRecent != null) {
			Comment[] mostRecentComments = (Comment[]) mostRecent.getComments().getContents();
			for (int i = startingIndex; i < newComments.length; i++ ) {
				String co = mostRecentComments[i].getContent();
				// Comments whose stored content is empty are skipped, so they never appear in the
				// output.
				if (co.length() > 0) {
					addedComments.add(new AddedComment(i, newComments[i].getHTMLContent()));
				}
			}
			return addedComments;
		}
		// Reached when the reload returned nothing; the list is then empty rather than null.
		return addedComments;
	}
}
