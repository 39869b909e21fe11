/*
 * Adds a synthetic comment to a work item being saved, describing changes to its duplicate-of link
 * and its attachment links, and gives a creation date to any comment that has none.
 * handleNotifySave creates one XMLBuilder and passes it first to appendDuplicateOfTrace and then
 * to appendAttachmentTrace, so duplicate text always comes before attachment text. Attachment
 * changes come from the created and deleted ATTACHMENT references of the save. They are sorted
 * into deleted, removed, added, renamed and replaced groups, and each group is written as a
 * localized enumeration. Every text is looked up through Messages with a project-area
 * LocalizationContext.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.internal.util.XMLBuilder;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.SaveParameter;
import com.ibm.team.workitem.common.internal.model.Comment;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CommentUpdater extends WorkItemSaveParticipant {

	/**
	 * Written through builder.xml rather than builder.plain, so it becomes a markup line break
	 * instead of escaped text.
	 */
	private static final String BR = "<br/>"; //$NON-NLS-1$

	private static class AttachmentComparator implements Comparator<IAttachment> {
		@Override
		public int compare(IAttachment o1, IAttachment o2) {
			// Sorts ascending by the attachment's numeric id; for example, ids 7 and 3 come out as
			// 3 then 7.
			return o1.getId() - o2.getId();
		}
	}

	/**
	 * This participant creates the synthetic comments for the work item.
	 */
	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		// When the additional save parameters carry this flag the participant does nothing at all:
		// no synthetic comment is added and no creation dates are filled in.
		if (!saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.ignoreCommentUpdates")) { //$NON-NLS-1$
			IWorkItem newWorkItem = (IWorkItem) saveParameter.getNewState();
			LocalizationContext locContext = LocalizationContext.createProjectAreaContext(auditableServer, newWorkItem.getProjectArea(), null);
			XMLBuilder builder = new XMLBuilder();
			appendDuplicateOfTrace(auditableServer, locContext, builder, saveParameter);
			appendAttachmentTrace(auditableServer, locContext, builder, saveParameter);

			// append tracking info
			XMLString xmlString = builder.getXMLString();
			// Empty text means neither trace wrote anything, so no synthetic comment is created
			// for this save.
			if (xmlString.getXMLText().length() > 0) {
				XMLString syntheticComment = Utils.createSynthetic(xmlString);
				// The synthetic comment is authored by the user performing the save.
				IComment synthetic = newWorkItem.getComments().createComment(auditableServer.getUser(), syntheticComment);
				newWorkItem.getComments().append(synthetic);
			}

			// ensure that all comments have a creation date
			for (IComment comment : newWorkItem.getComments().getContents()) {
				// This runs after the append, so it also covers the synthetic comment just added;
				// the cast is needed because the setter exists only on the internal Comment model.
				if (comment.getCreationDate() == null)
					((Comment) comment).setCreationDate(new Timestamp(System.currentTimeMillis()));
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Only the first created and the first deleted DUPLICATE_OF reference are looked at; any
	 * further entries in either list are ignored.
	 */
	private void appendDuplicateOfTrace(IAuditableServer auditableServer, LocalizationContext locContext, XMLBuilder builder, ISaveParameter saveDetails) throws TeamRepositoryException {
		IItemHandle newDuplicateOfHandle = null;
		List<IReference> createdRefs = saveDetails.getNewReferences()
				.getCreatedReferences(WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM);
		IItemHandle oldDuplicateOfHandle = null;
		List<IReference> deletedRefs = saveDetails.getNewReferences()
				.getDeletedReferences(
						WorkItemEndPoints.DUPLICATE_OF_WORK_ITEM);

		if (!createdRefs.isEmpty()) {
			IItemReference ref = (IItemReference)createdRefs.get(0);
			newDuplicateOfHandle = ref.getReferencedItem();
		}
		
		if (!deletedRefs.isEmpty()) {
			IItemReference ref = (IItemReference)deletedRefs.get(0);
			oldDuplicateOfHandle = ref.getReferencedItem();
		}
		
		// Nothing is written when both are null, or when the same target was unlinked and relinked
		// in one save.
		if (equals(newDuplicateOfHandle, oldDuplicateOfHandle))
			return;
		
		// A new target takes precedence: if a link was both added and removed, only the "marked as
		// duplicate" text is written; instanceof also rejects null.
		if (newDuplicateOfHandle instanceof IWorkItemHandle) {
			// Resolved with the small profile only to read the id that goes into the message.
			IWorkItem duplicateOf = (IWorkItem) com.ibm.team.workitem.service.internal.util.Utils.resolveAuditable(auditableServer, saveDetails.getSaveOperationParameter(), (IWorkItemHandle) newDuplicateOfHandle, IWorkItem.SMALL_PROFILE, null);
			builder.plain(NLS.bind(
					Messages.getString(locContext,
							"CommentUpdater.MARKED_AS_DUPLICATE"), Integer.valueOf(duplicateOf.getId()))); //$NON-NLS-1$
			builder.xml(BR);
		} else if (oldDuplicateOfHandle instanceof IWorkItemHandle) {
			IWorkItem previousDuplicateOf = (IWorkItem) com.ibm.team.workitem.service.internal.util.Utils.resolveAuditable(auditableServer, saveDetails.getSaveOperationParameter(), (IWorkItemHandle) oldDuplicateOfHandle, IWorkItem.SMALL_PROFILE, null);
			builder.plain(NLS.bind(
					Messages.getString(locContext,
							"CommentUpdater.NO_LONGER_MARKED_AS_DUPLICATE"), //$NON-NLS-1$
					Integer.valueOf(previousDuplicateOf.getId())));
			builder.xml(BR);
		}
	}
	
	/**
	 * Identical references, including both null, count as equal; a null first argument with a
	 * non-null second is unequal; otherwise item ids are compared.
	 */
	private boolean equals(IItemHandle one, IItemHandle two) {
		if (one == two)
			return true;
		if (one == null)
			return false;
		return one.sameItemId(two);
	}

	private void appendAttachmentTrace(IAuditableServer auditableServer, LocalizationContext locContext, XMLBuilder builder, ISaveParameter saveDetails) throws TeamRepositoryException {
		// get added attachments
		List<IReference> createdRefs = saveDetails.getNewReferences().getCreatedReferences(WorkItemEndPoints.ATTACHMENT);
		List<IAttachment> addedAttachments = new ArrayList<IAttachment>();
		for (IReference r : createdRefs) {
			// References that are not item references are skipped here and in the deleted loop
			// below.
			if (!r.isItemReference())
				continue;
			IAttachmentHandle handle = (IAttachmentHandle)((IItemReference)r).getReferencedItem();
			IAttachment attachment = resolveAttachment(auditableServer, saveDetails, handle);
			addedAttachments.add(attachment);
		}

		// get removed attachments
		List<IReference> deletedRefs = saveDetails.getNewReferences().getDeletedReferences(WorkItemEndPoints.ATTACHMENT);
		List<IAttachment> removedAttachments = new ArrayList<IAttachment>();
		List<String> deletedAttachments = new ArrayList<String>();
		Map<UUID, String> removedReferences = new HashMap<UUID, String>();
		for (IReference r : deletedRefs) {
			if (!r.isItemReference())
				continue;
			// Keeps the reference comment per attachment id so a rename can later recover the old
			// name from it.
			removedReferences.put(((IItemReference)r).getReferencedItem().getItemId(), r.getComment());
			IAttachmentHandle handle = (IAttachmentHandle)((IItemReference)r).getReferencedItem();
			// Attachments deleted outright in this save are not resolved; only their reference
			// comment is recorded, in deletedAttachments instead of removedAttachments.
			if(!checkIsDeletedAttachment((IItemReference) r, deletedAttachments, saveDetails)) {
				// don't resolve if it has been deleted
				IAttachment attachment = resolveAttachment(auditableServer, saveDetails, handle);
				removedAttachments.add(attachment);
			}
		}

		// determine replaced
		Map<IAttachment, String> replacedAttachments = new HashMap<IAttachment, String>();
		// determine renames (only if the attachment content does not change)
		Map<IAttachment, String> renamedAttachments = new HashMap<IAttachment, String>();
		List<IAttachment> renamedAdditions = new ArrayList<IAttachment>();
		List<IAttachment> renamedRemovals = new ArrayList<IAttachment>();
		// An attachment present in both lists had its link recreated; a differing content id marks
		// it as replaced, otherwise it is a rename candidate.
		for (IAttachment addedAttachment : addedAttachments) {
			for (IAttachment removedAttachment : removedAttachments) {
				if (removedAttachment.sameItemId(addedAttachment)) {
					// Reads the attachment again from the server to get the content id and name to
					// compare against the added copy.
					IAttachment oldState = (IAttachment) auditableServer.resolveAuditable(removedAttachment, IAttachment.DEFAULT_PROFILE, null);
					if (!addedAttachment.getContent().getContentId().equals(oldState.getContent().getContentId())) {
						// replaced
						replacedAttachments.put(addedAttachment, oldState.getName());
					} else {
						// If the deleted reference carried no comment the pair is skipped, so both
						// attachments stay in the added and removed lists.
						String oldName = removedReferences.get(removedAttachment.getItemId());
						if (oldName == null)
							continue;
						// Text after the first colon is kept and trimmed, e.g. "12: report.txt"
						// becomes "report.txt"; a colon at index 0 leaves the text unchanged.
						if (oldName.indexOf(':') > 0)
							oldName = oldName.substring(oldName.indexOf(':') + 1).trim();
						// renamed
						if (!oldState.getName().equals(addedAttachment.getName()))
							renamedAttachments.put(removedAttachment, oldName);
						// The pair is dropped from both lists even when the name did not change,
						// so a relink with the same content and name produces no text.
						renamedAdditions.add(addedAttachment);
						renamedRemovals.add(removedAttachment);
					}
				}
			}
		}
		// Matched pairs are taken out so they appear only in the renamed or replaced group and not
		// again as plain additions or removals.
		addedAttachments.removeAll(renamedAdditions);
		removedAttachments.removeAll(renamedRemovals);
		addedAttachments.removeAll(replacedAttachments.keySet());
		removedAttachments.removeAll(replacedAttachments.keySet());
		// append keys
		if (!deletedAttachments.isEmpty())
			builder.plain(NLS.bind(Messages.getString(locContext, "CommentUpdater.DELETED_ATTACHMENTS"), createDeleteEnumeration(locContext, deletedAttachments))); //$NON-NLS-1$
		// A BR is placed before a later group only if removed, added or renamed text came before
		// it; the deleted group is not part of that check.
		if (!removedAttachments.isEmpty())
			builder.plain(NLS.bind(Messages.getString(locContext, "CommentUpdater.REMOVED_ATTACHMENTS"), createEnumeration(locContext, removedAttachments))); //$NON-NLS-1$
		if (!addedAttachments.isEmpty()) {
			if (!removedAttachments.isEmpty())
				builder.xml(BR);
			builder.plain(NLS.bind(Messages.getString(locContext, "CommentUpdater.ADDED_ATTACHMENTS"), createEnumeration(locContext, addedAttachments))); //$NON-NLS-1$
		}
		if (!renamedAttachments.isEmpty()) {
			if (!removedAttachments.isEmpty() || !addedAttachments.isEmpty())
				builder.xml(BR);
			builder.plain(NLS.bind(Messages.getString(locContext, "CommentUpdater.RENAMED_ATTACHMENTS"), createRenameEnumeration(locContext, renamedAttachments))); //$NON-NLS-1$
		}
		if (!replacedAttachments.isEmpty()) {
			if (!removedAttachments.isEmpty() || !addedAttachments.isEmpty() || !renamedAttachments.isEmpty())
				builder.xml(BR);
			builder.plain(NLS.bind(Messages.getString(locContext, "CommentUpdater.REPLACED_ATTACHMENTS"), createReplacedEnumeration(locContext, replacedAttachments))); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the reference comment to 'deletedAttachments' if the referenced attachment
	 * is among the deleted attachments of the save.
	 * @param reference
	 * @param deletedAttachments
	 * @param saveDetails
	 * @return 'true' if a deleted attachment has been detected.
	 */
	private boolean checkIsDeletedAttachment(IItemReference reference,List<String> deletedAttachments, ISaveParameter saveDetails)
    {
		// A reference without a target item is never treated as deleted.
		IItemHandle handle = reference.getReferencedItem();
		if (handle != null)
		{
            List<IAttachmentHandle> deletedAttachments_list = saveDetails.getDeletedAttachments();
			for (IAttachmentHandle cur : deletedAttachments_list)
			{
				if (cur.getItemId().equals(handle.getItemId()))
                {
                    // The reference comment stands in for the name because a deleted attachment is
                    // not resolved.
                    deletedAttachments.add(reference.getComment());
                    return true;    
                }
			}
		}
        return false;
    }

	/**
	 * Tries to resolve an IAttachment referenced by the work item. This retrieves
	 * the attachment from the save parameter if available, otherwise it is
	 * resolved from the repository.
	 */
	private IAttachment resolveAttachment(IAuditableServer auditableServer, ISaveParameter saveParameter, IAttachmentHandle handle) throws TeamRepositoryException {
		// Requires the internal SaveParameter implementation; attachment states carried in the
		// save are preferred over repository reads.
		List<IAttachment> attachments = ((SaveParameter)saveParameter).getAttachments();
		for (IAttachment current : attachments) {
			if (current.sameItemId(handle))
				return current;
		}

		// Fallback when the save does not carry the attachment: a small-profile read from the
		// repository.
		return (IAttachment) auditableServer.resolveAuditable(handle, IAttachment.SMALL_PROFILE, null);
	}

	private String createEnumeration(LocalizationContext locContext, List<IAttachment> attachments) {
		// Sorts the caller's list in place, which reorders addedAttachments or removedAttachments.
		Collections.sort(attachments, new AttachmentComparator());
		String list = ""; //$NON-NLS-1$
		for (IAttachment attachment : attachments) {
			String element = NLS.bind(Messages.getString(locContext, "CommentUpdater.ATTACHMENT"), Integer.valueOf(attachment.getId()), attachment.getName()); //$NON-NLS-1$
			list = appendAttachment(locContext, list, element);
		}
		return list;
	}

	private String createDeleteEnumeration(LocalizationContext locContext, List<String> deletedAttachments) {
		String list = ""; //$NON-NLS-1$
		for (String deletedAttachment : deletedAttachments) {
			// Deleted entries stay in deleted-reference order and are not sorted, since only their
			// comment strings are kept.
			String element = NLS.bind(Messages.getString(locContext, "CommentUpdater.ATTACHMENT_HANDLE"), deletedAttachment); //$NON-NLS-1$
			list = appendAttachment(locContext, list, element);
		}
		return list;
	}

	private String createRenameEnumeration(LocalizationContext locContext, Map<IAttachment, String> attachments) {
		List<IAttachment> renamed = new ArrayList<IAttachment>(attachments.keySet());
		Collections.sort(renamed, new AttachmentComparator());
		String list = ""; //$NON-NLS-1$
		for (IAttachment ren : renamed) {
			// Arguments are the id, the old name taken from the map and the attachment's current
			// name.
			String element = NLS.bind(Messages.getString(locContext, "CommentUpdater.RENAMED_ATTACHMENT"), Integer.valueOf(ren.getId()), attachments.get(ren), ren.getName()); //$NON-NLS-1$
			list = appendAttachment(locContext, list, element);
		}
		return list;
	}

	private String createReplacedEnumeration(LocalizationContext locContext, Map<IAttachment, String> attachments) {
		List<IAttachment> replaced = new ArrayList<IAttachment>(attachments.keySet());
		Collections.sort(replaced, new AttachmentComparator());
		String list = ""; //$NON-NLS-1$
		for (IAttachment ren : replaced) {
			// Here the map value is the name the attachment had before its content was replaced.
			String element = NLS.bind(Messages.getString(locContext, "CommentUpdater.REPLACED_ATTACHMENT"), Integer.valueOf(ren.getId()), attachments.get(ren), ren.getName()); //$NON-NLS-1$
			list = appendAttachment(locContext, list, element);
		}
		return list;
	}

	/**
	 * The first element becomes the list; each later one is merged through the ATTACHMENT_LIST
	 * template, so A, B, C becomes bind(bind(A, B), C).
	 */
	private String appendAttachment(LocalizationContext locContext, String list, String element) {
		if (list.length() == 0) {
			list = element;
		} else {
			list = NLS.bind(Messages.getString(locContext, "CommentUpdater.ATTACHMENT_LIST"), list, element); //$NON-NLS-1$
		}
		return list;
	}
}
