/*
 * Keeps the full-text index in step with a work item after it is saved, and does nothing when the
 * test service reports that indexing is not allowed. It first drops index entries for attachments
 * whose attachment references this save removed, each deletion paired with the work item's URI
 * reference. It then indexes the artifacts that the indexing service derives from the new work
 * item state and its new references. The services come from the service registry by interface each
 * time they are needed, and no state is kept between runs.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.IWorkItemTestService;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemPostSaveParticipant;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.lucene.FulltextHelper;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LuceneTextQueryEngineTrigger extends AbstractService implements IWorkItemPostSaveParticipant {

	public void run(ISaveParameter saveDetails) throws TeamRepositoryException {

		if (!getWorkItemTestService().canIndex()) {
			return;
		}

		IFullTextService fullTextServer = getFullTextService();
		IAuditableServer auditableServer = getAuditableServer();
		IWorkItemServer workItemServer = getWorkItemServer();

		IWorkItem wi = (IWorkItem) saveDetails.getNewState();

		List<URIReference> atts = getDeletedAttachmentReferences(auditableServer, saveDetails);

		// Deletions run before the new artifacts are indexed, so an attachment that was unlinked
		// in this save is removed from the index rather than indexed again.
		for(URIReference att : atts)
			fullTextServer.delete(att, FulltextHelper.createURIReference(wi, workItemServer));

		Collection<IInformationArtifact> ias = getWorkItemIndexingServer().getArtifacts2(wi, saveDetails.getNewReferences());
		fullTextServer.index(ias, false);
	}


	/**
	 * Builds the URI references of index entries to remove, one per removed item reference whose
	 * attachment is still indexable, and returns an empty list when nothing was removed.
	 */
	private List<URIReference> getDeletedAttachmentReferences(	IAuditableServer auditableServer, 
																ISaveParameter saveDetails) 
		throws TeamRepositoryException {

		List<URIReference> references = new ArrayList<URIReference>(1);
		List<IReference> removedAttachmentRefs = saveDetails.getNewReferences().getDeletedReferences(WorkItemEndPoints.ATTACHMENT);
		List<IAttachmentHandle> deletedAttachments = saveDetails.getDeletedAttachments();
		
		for(IReference r : removedAttachmentRefs) {
			// Only item references carry an attachment handle, so URI-only attachment references
			// are skipped.
			if(!r.isItemReference()) continue;
			IItemHandle curHandle = ((IItemReference) r).getReferencedItem();
			
			// If the attachment item itself was deleted in this same save, it can no longer be
			// resolved, so only a partial reference built from its handle is used.
			if(isDeletedAttachment(curHandle, deletedAttachments)) {
				references.add(FulltextHelper.createPartialURIReference(curHandle, auditableServer));
			}
			else {
				// The attachment still exists but is merely unlinked; its full profile is loaded
				// so its content can be checked and a complete URI reference can be built.
				IAttachment att = auditableServer.resolveAuditable((IAttachmentHandle) curHandle, IAttachment.FULL_PROFILE, null);
				// Attachments whose content type the full-text service does not support were never
				// indexed, so they produce no delete request.
				if(ContentInformationArtifact.isSupported(att.getContent())) {
					references.add(FulltextHelper.createURIReference(att, auditableServer));
				}
			}
		}
		return references;
	}

	/**
	 * Matches by item id only, so two handles to different states of one attachment count as the
	 * same item; a null or empty list means nothing was deleted.
	 */
	private boolean isDeletedAttachment(IItemHandle handle, List<IAttachmentHandle> deletedAttachments) {

		if(deletedAttachments == null || deletedAttachments.isEmpty())
			return false;

		for(IAttachmentHandle cur : deletedAttachments) {
			if(cur.getItemId().equals(handle.getItemId()))
				return true;
		}

		return false;
	}

	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IFullTextService getFullTextService() {
		return (IFullTextService) getService(IFullTextService.class);
	}

	private IWorkItemIndexingService getWorkItemIndexingServer() {
		return (IWorkItemIndexingService) getService(IWorkItemIndexingService.class);
	}

	private IWorkItemTestService getWorkItemTestService() {
		return (IWorkItemTestService) getService(IWorkItemTestService.class);
	}
}
