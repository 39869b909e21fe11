/*
 * Copies or moves a single work item on the server by driving a CopyToProjectOperation subclass
 * whose callbacks read this object's fields. run stores the source wrapper, link service and
 * content service and clears the target before starting the operation on a one-element list, so
 * these fields must be set before any callback runs. While the operation runs,
 * getWorkItemReferences caches resolved references in the source wrapper and in a target wrapper,
 * and run returns the source on a move or that cached target on a copy. On a copy the target gets
 * a copied-from reference and fresh attachment copies; on a move the source and target are merged
 * and attachments are either moved to the target project area or checked for outside links, which
 * are reported as copy problems.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.CopyToProjectOperation;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

public class ServerCopyToProjectOperation {
	
	
	/**
	 * One operation instance serves every run call, so run resets the per-call fields before
	 * delegating to it.
	 */
	protected final CopyToProjectOperation fOperation;
	private WorkItemWrapper fSource;
	private WorkItemWrapper fTarget;
	
	protected ILinkServiceLibrary fLinkServiceLibrary;
	protected IContentService fContentService;
	
	/**
	 * Operation context implementation for server side.
	 */
	public class InternalCopyToProjectOperation extends CopyToProjectOperation {

		/**
		 * Chooses, for moves, between re-homing attachments and only reporting attachments
		 * referenced from elsewhere; it is kept here rather than passed to the superclass.
		 */
		private final boolean fCommitMove;

		private InternalCopyToProjectOperation(IProjectAreaHandle targetArea, boolean move, boolean commitMove, boolean moveAttachments, boolean copyAttachments) {
			super(Messages.getClientString("ServerCopyToProjectOperation.MOVE_COPY_TO_PROJECT_OPERATION"), targetArea, true, move, false, moveAttachments, copyAttachments);

			fCommitMove= commitMove;
		}
		
		protected void commit(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
			if (isMove()) {
				// Moves merge the two work item objects, leaving out the features listed in
				// EXCLUDE_ON_MOVE.
				EMFHelper.merge((EObject) sourceWorkItem, (EObject) targetWorkItem, EXCLUDE_ON_MOVE);
			} else {
				IWorkItemReferences targetReferences= getWorkItemReferences(targetWorkItem, workItemCommon, monitor);
				// Copies keep no shared state with the source apart from a copied-from link added
				// to the target's references.
				targetReferences.add(WorkItemEndPoints.COPIED_FROM_WORK_ITEM, WorkItemLinkTypes.createWorkItemReference(sourceWorkItem));
			}
		}

		protected IWorkItem createNewWorkItem(IWorkItemType type, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
			// The cast requires the server implementation of IWorkItemCommon; any other
			// implementation throws ClassCastException.
			IWorkItem targetWorkItem= ((IWorkItemServer)workItemCommon).createWorkItem2(type);
			return targetWorkItem; 
		}

		protected IWorkItemReferences getWorkItemReferences(IWorkItem workItem, IWorkItemCommon workItemCommon, IProgressMonitor monitor) throws TeamRepositoryException {
			// Source references are resolved once and cached in the source wrapper; any work item
			// that is not the source is treated as the single target.
			if (fSource.getWorkItem().sameItemId(workItem)) {
				if (fSource.getReferences() == null) {
					IWorkItemReferences references= workItemCommon.resolveWorkItemReferences(fSource.getWorkItem(), monitor);
					fSource.setReferences(references);
				}
				return fSource.getReferences();
			}
			else {
				// A new target wrapper replaces the old one only when none exists or it holds no
				// references, so later calls for the target reuse the same references object that
				// run finally returns.
				if (fTarget == null || fTarget.getReferences() == null) {
					IWorkItemReferences references= workItemCommon.resolveWorkItemReferences(workItem, monitor);
					fTarget= new WorkItemWrapper(workItem, references, null);
				}
				return fTarget.getReferences();
			}
		}
		
		public void handleAttachments(IWorkItem sourceWorkItem, IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IProgressMonitor progressMonitor) throws TeamRepositoryException {
			// Resolves the source references afresh rather than through the cache in
			// getWorkItemReferences.
			IWorkItemReferences references = workItemCommon.resolveWorkItemReferences(sourceWorkItem, new NullProgressMonitor());
			if (isMove()) {
				for (IReference attachmentReference : references.getReferences(WorkItemEndPoints.ATTACHMENT)) {
					// Only item references point to stored attachments; other references are
					// skipped.
					if (!attachmentReference.isItemReference())
						continue;

					IAttachmentHandle attachmentHandle = (IAttachmentHandle) ((IItemReference)attachmentReference).getReferencedItem();
					IAttachment attachment = (IAttachment) workItemCommon.getAuditableCommon().resolveAuditable(attachmentHandle, IAttachment.SMALL_PROFILE, new NullProgressMonitor());
					if (fCommitMove)
						moveAttachment(targetWorkItem, workItemCommon, attachment);
					else {
						// Uncommitted moves leave the attachment where it is and only check links
						// in both directions for references from elsewhere.
						checkAttachmentReferences(attachment, attachmentReference, fLinkServiceLibrary.findLinksBySource(attachmentReference), sourceWorkItem);
						checkAttachmentReferences(attachment, attachmentReference, fLinkServiceLibrary.findLinksByTarget(attachmentReference), sourceWorkItem);
					}
				}
			} else {
				IWorkItemReferences targetReferences= getWorkItemReferences(targetWorkItem, workItemCommon, new NullProgressMonitor());
				// On a copy every attachment reference is removed from the target, so without
				// hasToCopyAttachments the copy ends up with no attachments.
				List<IReference> attachmentReferences = targetReferences.getReferences(WorkItemEndPoints.ATTACHMENT);
				if (!attachmentReferences.isEmpty()) {
					List<IAttachmentHandle> attachmentHandles = new ArrayList<IAttachmentHandle>();
					for (IReference attachmentReference : attachmentReferences) {
						targetReferences.remove(attachmentReference);
						attachmentHandles.add((IAttachmentHandle)attachmentReference.resolve());
					}
					if (hasToCopyAttachments()) {
						// The full profile is needed because copying reads the content, name and
						// description of each attachment.
						List<IAttachment> attachments = (List<IAttachment>) workItemCommon.getAuditableCommon().resolveAuditables(attachmentHandles, IAttachment.FULL_PROFILE, progressMonitor);
						copyAttachments(targetWorkItem, workItemCommon, attachments, progressMonitor);
					}
				}
			}
		}
		
		/**
		 * Each copy gets new stored content, the original name and description, the target's
		 * project area and default permissions, and is saved before being referenced from the
		 * target.
		 */
		private void copyAttachments(IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, List<IAttachment> attachments, IProgressMonitor monitor) throws TeamRepositoryException {
			IWorkItemReferences targetReferences = getWorkItemReferences(targetWorkItem, workItemCommon, monitor);
			
			for (IAttachment attachment : attachments) {
				final IContent content = copyContent(attachment);
				final Attachment copy = (Attachment) IAttachment.ITEM_TYPE.createItem();
				copy.setContent(content);
				copy.setName(attachment.getName());
				copy.setDescription(attachment.getDescription());
				copy.setProjectArea(targetWorkItem.getProjectArea());
				PermissionContext.setDefault(copy);
				workItemCommon.saveAttachment(copy, monitor);
				IItemReference reference = WorkItemLinkTypes.createAttachmentReference(copy);
				targetReferences.add(WorkItemEndPoints.ATTACHMENT, reference);
			}
		}
		
		private IContent copyContent(IAttachment attachment) throws TeamRepositoryException {
			final ByteArrayOutputStream outStream= new ByteArrayOutputStream();
			
			try {
				final IContent attachmentContent= attachment.getContent();
				// The whole attachment content is buffered in memory before being stored again.
				fContentService.retrieveContent(attachmentContent, outStream);

				final byte[] bytes= outStream.toByteArray();
				final ByteArrayInputStream stream= new ByteArrayInputStream(bytes);
				// Hashing consumes the stream, so reset returns it to the start and storeContent3
				// then reads all bytes.
				final HashCode hashCode= HashCode.createHashCode(stream);
				stream.reset();
				return fContentService.storeContent3(attachmentContent.getContentType(), attachmentContent.getCharacterEncoding(), 
						attachmentContent.getLineDelimiter(), stream, bytes.length, null, hashCode);
			} catch (IOException e) {
				// IO failures surface as TeamRepositoryException, the only checked exception
				// callers handle.
				throw new TeamRepositoryException(e);
			} finally {
				try {
					outStream.close();
				} catch (IOException e) {
				}
			}
		}
		
		private void moveAttachment(IWorkItem targetWorkItem, IWorkItemCommon workItemCommon, IAttachment attachment) throws TeamRepositoryException {
			// Edits a working copy so the stored attachment keeps its identity and only changes
			// project area and permissions.
			Attachment workingCopy = (Attachment) attachment.getWorkingCopy();
			workingCopy.setProjectArea(targetWorkItem.getProjectArea());
			PermissionContext.setDefault(workingCopy);
			workItemCommon.saveAttachment(workingCopy, new NullProgressMonitor());
		}
		
		private void checkAttachmentReferences(IAttachment attachment, IReference attachmentReference, ILinkQueryPage links, IWorkItem workItem) throws TeamRepositoryException {
			// Walks every page of links, following next until it returns null.
			while (links != null) {
				ILinkCollection collection = links.getLinks();				
				Iterator<ILink> iter = collection.iterator();
				while (iter.hasNext()) {
					IReference reference = iter.next().getOtherRef(attachmentReference);
					// A link whose other end is not an item, or is an item other than the source
					// work item, means the attachment is used elsewhere and yields a copy problem
					// naming its id, its name and the reference comment.
					if (!reference.isItemReference() || !workItem.sameItemId(((IItemReference)reference).getReferencedItem())) { 
						addCopyProblem(new CopyProblem(NLS.bind(Messages.getClientString("ServerCopyToProjectOperation.ATTACHMENT_IS_REFERENCED_COPY_PROBLEM"), attachment.getId(), new Object[] { attachment.getName(), reference.getComment()})));
					}
				}
				links = links.next();
			}
		}
	}
	
	
	/**
	 * Creates a new operation to copy work items.
	 * 
	 * @param targetArea The target project area.
	 * @param move True if the work items should be moved instead of copied.
	 * @param commitMove True if the move should be commited and the source work items must not exist after the operation.
	 * @param toCopyAttachments True if the attachment for the work items should also be copied with the work items.
	 */
	public ServerCopyToProjectOperation(IProjectAreaHandle targetArea, boolean move, boolean commitMove, boolean toCopyAttachments) {
		// Attachments are always allowed to move with a moved work item; only copying attachments
		// is left to the caller.
		fOperation= new InternalCopyToProjectOperation(targetArea, move, commitMove, true, toCopyAttachments);
	}
	
	/**
	 * Create a work item copy of the source work item. 
	 * 
	 * @param workItem the source work item
	 * @param workItemServer the work item service
	 * @param linkServiceLibrary the link service library
	 * @param contentService the content service
	 * @return the source when moving, otherwise the copy
	 * @throws TeamRepositoryException
	 */
	public WorkItemWrapper run(WorkItemWrapper workItem, IWorkItemServer workItemServer, ILinkServiceLibrary linkServiceLibrary, IContentService contentService) throws TeamRepositoryException {
		fSource= workItem;
		// Cleared so a target from an earlier run is never returned.
		fTarget= null;
		fLinkServiceLibrary= linkServiceLibrary;
		fContentService= contentService;
		fOperation.run(Collections.singletonList(workItem.getWorkItem()), workItemServer, new NullProgressMonitor());
		
		// On a copy this is the wrapper cached while the target's references were resolved during
		// the operation.
		return fOperation.isMove() ? fSource : fTarget;
	}
	
	/**
	 * Returns the problems encountered during a copy operation.
	 *  
	 * @return List of CopyProblem objects.
	 */
	public List<CopyToProjectOperation.CopyProblem> getCopyProblems() {
		// Problems accumulate in the single operation instance.
		return fOperation.getCopyProblems();
	}
	
	/**
	 * Returns the name of the operation.
	 * 
	 * @return translated name for the operation.
	 */
	public String getName() {
		return fOperation.getName();
	}
	
}
