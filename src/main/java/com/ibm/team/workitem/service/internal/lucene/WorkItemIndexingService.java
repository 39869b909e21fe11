/*
 * Builds and maintains the full-text index of work items and their attachments. A global rebuild
 * selects initialized, non-archived project areas and counts their work items for progress
 * reporting. It then pages through each area's work items 20 at a time, turning each into a work
 * item artifact plus a content artifact for each resolvable, supported attachment, and hands them
 * to the full-text service. Incremental updates re-index work items created or modified in a time
 * window and reconcile each one's indexed attachments with its current attachment links. They also
 * remove index entries for work items and attachments deleted in that window. IndexEventListener
 * carries counts and timing across one rebuild and logs start, per-project, periodic progress and
 * end messages.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.IScoredResult;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.fulltext.service.IndexUpdater;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.stats.AbstractMigrationEventListener;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.query.InListArrayAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Every collaborator is fetched through getService at each use rather than kept in fields, so an
 * instance holds no state of its own beyond the two constants.
 */
public class WorkItemIndexingService extends AbstractService implements IWorkItemIndexingService {

	/**
	 * Number of handles taken from a query result per batch in indexPage; each batch is resolved
	 * and sent to the full-text service in one index call.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Project area count at which the count query switches from one bound handle argument per area
	 * to an in-large-list filter on item ids; 999 areas take the plain IN path, 1000 take the
	 * large-list path.
	 */
	private static final int IN_PREDICATE_LIMIT = 1000;

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService#createGlobalIndex()
	 */
	public IStatus createGlobalIndex() throws TeamRepositoryException {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel projectModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(projectModel);
		// Archived project areas and ones not yet initialized are left out of a global rebuild.
		IPredicate processAreas = projectModel.archived()._isFalse()._and(projectModel.isInitialized()._isTrue());
		query.filter(processAreas);
		query.distinct();
		// All matching project area handles are materialized at once and passed on as a list.
		List<IProjectAreaHandle> projects = getQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS).toList();
		return createGlobalIndexForProjects(projects);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService#createGlobalIndexForProjects(java.util.List)
	 */
	public IStatus createGlobalIndexForProjects(List<IProjectAreaHandle> projectAreas) throws TeamRepositoryException {
		// An empty list returns OK before any listener event, so nothing is counted or logged.
		if (projectAreas.size() == 0) {
			return Status.OK_STATUS;
		}

		// A fresh listener per call means progress counters and start time begin at zero for every
		// rebuild.
		IndexEventListener listener = new IndexEventListener();

		// compute the total number of work items across the given project areas
		IDataQuery countQuery = IDataQuery.FACTORY.newInstance(WorkItemQueryModel.ROOT);

		IDataQueryResult countResult;
		// Strictly below IN_PREDICATE_LIMIT the bound-argument form is used; the limit itself
		// already selects the large-list form.
		if (projectAreas.size() < IN_PREDICATE_LIMIT) {
			countResult = getItemCountQueryResult(projectAreas, countQuery);
		} else {
			countResult = getItemCountQueryResultExceedingPredicateLimit(projectAreas, countQuery);
		}

		try {
			// The count row is read once for the start message; the result is closed in finally
			// even if reading it fails.
			if (countResult.hasNext()) {
				 int count = countResult.nextDataRow().getInt(0);
				 listener.fireIndexStartEvent(count, projectAreas.size());
			}
		} finally {
			 countResult.close();
		}

		try {
			// create an index per project area
			for (IProjectAreaHandle projectAreaHandle : projectAreas) {
				// Each area is resolved only to get its name for the per-project message; areas
				// are processed in list order.
				IProjectArea projectArea = (IProjectArea) getAuditableServer().resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, null);
				listener.fireNewProject(projectArea.getName());

				IItemQuery query = IItemQuery.FACTORY.newInstance(WorkItemQueryModel.ROOT);
				query.filter(WorkItemQueryModel.ROOT.projectArea()._eq(projectAreaHandle));
				IItemQueryResult result = getQueryService().queryItems(query, IServerQueryService.EMPTY_PARAMETERS);

				// indexPage drains and closes the per-area result itself.
				indexPage(result, listener);
			}
			listener.fireIndexEndEvent();
		} catch (Exception e) {
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, Messages.getString("GlobalIndexingUtil.INDEXING_PAGE_ERROR"), e); //$NON-NLS-1$ //$NON-NLS-2$
			WorkItemServicePlugin.getDefault().log(status);
			return status;
		}

		return Status.OK_STATUS;
	}


	/**
	 * Copies each project area's item id into a UUID array and filters on it with _inLargeList
	 * through InListArrayAdapter, so the query has no bound parameters and runs with
	 * EMPTY_PARAMETERS.
	 */
	private IDataQueryResult getItemCountQueryResultExceedingPredicateLimit(List<IProjectAreaHandle> projectAreas, IDataQuery countQuery) throws TeamRepositoryException {
		UUID countArgs[] = new UUID[projectAreas.size()];
		for (int i = 0; i < projectAreas.size(); i++) {
			countArgs[i] = projectAreas.get(i).getItemId();
		}
		// too many project areas for a plain IN predicate, use a large list of item ids instead
		countQuery.distinct();
		countQuery.select(countQuery.count());
		countQuery.filter(WorkItemQueryModel.ROOT.projectArea().itemId()._inLargeList(new InListArrayAdapter<UUID>(countArgs)));

		return getQueryService().queryData(countQuery, IServerQueryService.EMPTY_PARAMETERS);
	}


	private IDataQueryResult getItemCountQueryResult(List<IProjectAreaHandle> projectAreas, IDataQuery countQuery) throws TeamRepositoryException {
		IItemHandleInputArg countArgs[] = new IItemHandleInputArg[projectAreas.size()];
		for (int i = 0; i < projectAreas.size(); i++) {
			// One handle argument per project area; at run time the argument at position i is
			// bound to projectAreas.get(i), so the argument array and the parameter array must
			// match in length and order.
			countArgs[i] = countQuery.newItemHandleArg();
		}
		countQuery.distinct();
		countQuery.select(countQuery.count());
		countQuery.filter(WorkItemQueryModel.ROOT.projectArea()._in(countArgs));

		// The handles themselves are the parameter values for the IN arguments built above.
		return getQueryService().queryData(countQuery, projectAreas.toArray());
	}


	/**
	 * Drains the result in batches of PAGE_SIZE handles, expanding each batch into artifacts and
	 * indexing it before fetching the next. Every handle is cast to a work item handle, so the
	 * query must be over work items. The result is closed in finally even on failure.
	 */
	private void indexPage(IItemQueryResult result, IndexEventListener listener) throws TeamRepositoryException {
		try {
			while (result.hasNext()) {
				IItemHandle[] itemHandles = result.nextHandles(PAGE_SIZE);

				List<IWorkItemHandle> workItemHandles = new ArrayList<IWorkItemHandle>();
				for (IItemHandle handle : itemHandles) {
					workItemHandles.add((IWorkItemHandle) handle);
				}

				// Unresolvable work items drop out here, so a batch may yield fewer work item
				// artifacts than handles.
				Collection<IInformationArtifact> artifacts = getArtifacts(workItemHandles);

				getFulltextService().index(artifacts, false);

				// Progress splits a batch by artifact type: 20 handles that all resolve, with 5
				// supported attachments among them, report 20 work items and 5 attachments.
				if (listener != null) {
					int nWorkItems = 0;
					for (IInformationArtifact artifact : artifacts) {
						if (artifact instanceof WorkItemArtifact) {
							nWorkItems++;
						}
					}
					listener.fireProgress(nWorkItems, artifacts.size() - nWorkItems);
				}
			}
		} finally {
			result.close();
		}
	}

	/**
	 * Modified work items are updated first, then deletions of work items and then of attachments
	 * are applied for the same window.
	 */
	public void updateIndex(Timestamp from, Timestamp until, IndexUpdater updater) throws TeamRepositoryException {
		updateModifiedWorkItems(from, until, updater);
		deleteDeletedArtifacts(IWorkItem.ITEM_TYPE, from, until, updater);
		deleteDeletedArtifacts(IAttachment.ITEM_TYPE, from, until, updater);
	}

	/**
	 * Resolves each handle with the full profile. Dangling handles are skipped silently; other
	 * repository errors are logged and that work item is skipped, so the result can be shorter
	 * than the input. Each work item artifact is followed by its attachment artifacts. On a
	 * runtime exception the content artifacts built so far are disposed before rethrowing, since
	 * the caller never receives the list.
	 */
	public Collection<IInformationArtifact> getArtifacts(List<IWorkItemHandle> workItemHandles) throws TeamRepositoryException {
		List<IInformationArtifact> artifactsToIndex = new ArrayList<IInformationArtifact>();
		IAuditableServer auditableServer = getAuditableServer();
		try {
			for (IWorkItemHandle workItemHandle : workItemHandles) {
				try {
					IWorkItem workItem = (IWorkItem) auditableServer.resolveAuditable(workItemHandle, IWorkItem.FULL_PROFILE, null);
					if (workItem != null) {
						WorkItemArtifact artifact = new WorkItemArtifact(workItem, getWorkItemServer(),getJPIMappingService());
						artifactsToIndex.add(artifact);

						// Attachments come from the work item's attachment links; unresolvable or
						// unsupported ones yield null and are left out.
						for (IAttachmentHandle attachment : getAttachments(workItem)) {
							ContentInformationArtifact attachmentArtifact = createAttachmentArtifact(attachment, artifact.getId());
							if (attachmentArtifact != null) {
								artifactsToIndex.add(attachmentArtifact);
							}
						}
					}
				} catch (ItemNotFoundException e) {
					// would happen if there is a dangling item handle, ignore to not fail everything
				} catch (TeamRepositoryException e) {
					// some error occurred when loading this work item, report and continue.
					IStatus status = new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, NLS.bind(Messages.getString("WorkItemIndexingService.ERROR_CREATING_INDEXARTIFACT"), workItemHandle.getItemId()), e); //$NON-NLS-1$ //$NON-NLS-2$
					WorkItemServicePlugin.getDefault().log(status);
				}
			}
		} catch (RuntimeException e) {
			disposeArtifacts(artifactsToIndex);
			throw e;
		}

		return artifactsToIndex;
	}

	/**
	 * Works from an already resolved work item and adds only attachments whose references were
	 * newly created in references. Null references yields just the work item artifact. Runtime
	 * failures dispose partial content artifacts, as in getArtifacts.
	 */
	public Collection<IInformationArtifact> getArtifacts2(IWorkItem workItem, IWorkItemReferences references) throws TeamRepositoryException {
		List<IInformationArtifact> artifactsToIndex = new ArrayList<IInformationArtifact>();
		try {
			WorkItemArtifact workItemArtifact = new WorkItemArtifact(workItem, getWorkItemServer(),getJPIMappingService());
			artifactsToIndex.add(workItemArtifact);

			if (references != null) {
				for (IAttachmentHandle attachment : getNewAttachments(references)) {
					ContentInformationArtifact attachmentArtifact = createAttachmentArtifact(attachment, workItemArtifact.getId());
					if (attachmentArtifact != null) {
						artifactsToIndex.add(attachmentArtifact);
					}
				}
			}
		} catch (RuntimeException e) {
			disposeArtifacts(artifactsToIndex);
			throw e;
		}

		return artifactsToIndex;
	}

	private void updateModifiedWorkItems(Timestamp from, Timestamp until,
			IndexUpdater updater) throws TeamRepositoryException {
		// Iterator over work items created or modified between from and until; it is closed in
		// finally.
		QueryIterator<IWorkItemHandle> itr = WorkItemQueries.workItemsCreatedOrModifiedDuring(getAuditableServer(), from, until);
		try {
			while (itr.hasNext(null)) {

				// Each pass takes up to 2048 work items, so one index search per page covers all
				// their attachments.
				List<WorkItemArtifact> workItemArtifacts = fetchPagedWorkitemArtifacts(itr);

				// we need to group the indexed attachments by their parent container id
				// such that we can compare and sync up the indexed attachments with the real attachment state of the container artifact
				HashMap<URIReference,List<URIReference>> indexedAttachments = getAttachmentReferences(workItemArtifacts);

				for (WorkItemArtifact workItemArtifact : workItemArtifacts) {
					updater.update(workItemArtifact);

					URIReference container = workItemArtifact.getId();
					List<IAttachment> attachments = getResolvedAttachments(workItemArtifact.getWorkItem());
					// A work item with no indexed attachments gets an empty list, so all of its
					// current attachments count as new.
					List<URIReference> attachmentReferences = indexedAttachments.containsKey(container) ? indexedAttachments.get(container) : Collections.<URIReference>emptyList();

					updateAttachmentArtifacts(attachmentReferences, attachments, container, updater);
				}
			}
		} finally {
			itr.close();
		}
	}

	/**
	 * Fetches the workitem artifacts found by the given iterator in paged
	 * mode, resolving at most 2048 work items per call.
	 * 
	 * @param itr the work item iterator
	 * 
	 * @return the collected work item artifacts
	 */
	private List<WorkItemArtifact> fetchPagedWorkitemArtifacts(QueryIterator<IWorkItemHandle> itr) throws TeamRepositoryException {
		List<WorkItemArtifact> workItemArtifacts = new ArrayList<WorkItemArtifact>();
		List<IWorkItemHandle> handles = new ArrayList<IWorkItemHandle>();
		for (int i=0; i < 2048 && itr.hasNext(null); i++) {
			handles.add(itr.next(null));
		}
		for (IWorkItem workItem : getAuditableServer().resolveAuditables(handles, IWorkItem.FULL_PROFILE, null)) {
			workItemArtifacts.add(new WorkItemArtifact(workItem,getWorkItemServer(),getJPIMappingService()));
		}
		return workItemArtifacts;
	}

	/**
	 * Reconciles by URI reference equality. With indexed {A, B} and current {B, C}, A is deleted,
	 * C is indexed, and B is left as is even if its content changed. Attachments whose content is
	 * unsupported are never indexed, so they come up as new on every later update.
	 */
	private void updateAttachmentArtifacts(List<URIReference> oldAttachmentReferences, List<IAttachment> newAttachments, URIReference container, IndexUpdater updater) {
		List<URIReference> newAttachmentReferences = toURIReferences(newAttachments);

		/*
		 * Delete the attachments from the full text index which are no longer containted
		 * in the attachments of the container artifact (work item).
		 */
		for (URIReference oldReference : oldAttachmentReferences) {
			if (!newAttachmentReferences.contains(oldReference)) {
				// The owning work item is passed as container so the delete is scoped to this work
				// item's attachment entry.
				updater.delete(oldReference, container);
			}
		}

		/*
		 * Update all the attachments of the container artifact (work item) which are not yet in the full text index.
		 */
		for (IAttachment newAttachment : newAttachments) {
			// The reference is rebuilt the same way as in toURIReferences so it compares equal to
			// the indexed references.
			if (!oldAttachmentReferences.contains(FulltextHelper.createURIReference(newAttachment, getAuditableServer()))) {
				ContentInformationArtifact attachmentArtifact = createAttachmentArtifact(newAttachment, container);
				if (attachmentArtifact != null) {
					updater.update(attachmentArtifact);
				}
			}
		}
	}

	/**
	 * Queries items of the given type deleted between from and until inside a transaction and
	 * removes each from the index. Only a handle is available for deleted items, so a partial URI
	 * reference is built from it and no container is given. The result is closed before the
	 * transaction returns.
	 */
	private void deleteDeletedArtifacts(final IItemType itemType, final Timestamp from, final Timestamp until, final IndexUpdater updater) throws TeamRepositoryException {
		getTransactionService().runInTransaction(true, new ITransactionRunnable<Void>() {
			public Void run() throws TeamRepositoryException {
				IItemQueryResult result = getRepositoryItemService().fetchDeletedItems(itemType, from, until);
				try {
					while(result.hasNext()) {
						updater.delete(FulltextHelper.createPartialURIReference(result.nextHandle(), getAuditableServer()), null);
					}

					return null;
				} finally {
					result.close();
				}
			}
		});
	}

	/**
	 * Returns an empty list without a resolve call when the work item has no attachment links.
	 */
	private List<IAttachment> getResolvedAttachments(IWorkItem workItem) throws TeamRepositoryException {
		List<IAttachment> attachments = new ArrayList<IAttachment>();
		List<IAttachmentHandle> handles = getAttachments(workItem);
		if (!handles.isEmpty()) {
			attachments = getAuditableServer().resolveAuditables(handles, IAttachment.FULL_PROFILE, null);
		}
		return attachments;
	}

	/**
	 * Finds links of the attachment link type starting at this work item and keeps only targets
	 * that are item references to attachment handles, skipping URI references and other item
	 * types.
	 */
	private List<IAttachmentHandle> getAttachments(IWorkItem workItem) throws TeamRepositoryException {
		List<IAttachmentHandle> attachments = new ArrayList<IAttachmentHandle>();

		ILinkServiceLibrary serviceLibrary = (ILinkServiceLibrary) getLinkService().getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory refFactory = serviceLibrary.referenceFactory();
		IItemReference workItemReference = refFactory.createReferenceToItem(workItem);
		ILinkQueryPage attachmentLinkQueryResult = serviceLibrary.findLinks("com.ibm.team.workitem.linktype.attachment", workItemReference); //$NON-NLS-1$

		// get the attachment handles from the link query result
		ILinkCollection allLinksFromHereOn = attachmentLinkQueryResult.getAllLinksFromHereOn();
		for (Object object : allLinksFromHereOn) {
			ILink link = (ILink) object;
			IReference attachmentRef = link.getTargetRef();
			if (!attachmentRef.isItemReference()) {
				continue;
			}

			IItemHandle referencedItem = ((IItemReference) attachmentRef).getReferencedItem();
			if (referencedItem instanceof IAttachmentHandle) {
				attachments.add((IAttachmentHandle) referencedItem);
			}
		}

		return attachments;
	}

	@SuppressWarnings("unchecked")
	private List<IAttachmentHandle> getNewAttachments(IWorkItemReferences references) {
		List<IAttachmentHandle> attachments = new ArrayList<IAttachmentHandle>();

		// getCreatedReferences returns a raw list, which is why the unchecked warning is
		// suppressed and each element is cast.
		List addedAttachmentRefs = references.getCreatedReferences(WorkItemEndPoints.ATTACHMENT);
		for (Object object : addedAttachmentRefs) {
			IReference r = (IReference) object;
			if (!r.isItemReference()) {
				continue;
			}

			IItemHandle referencedItem = ((IItemReference) r).getReferencedItem();
			if (referencedItem instanceof IAttachmentHandle) {
				attachments.add((IAttachmentHandle) referencedItem);
			}
		}

		return attachments;
	}

	/**
	 * Keeps the input order, one reference per attachment.
	 */
	private List<URIReference> toURIReferences(List<IAttachment> attachments) {
		List<URIReference> uriReferences = new ArrayList<URIReference>();
		for (IAttachment attachment : attachments) {
			uriReferences.add(FulltextHelper.createURIReference(attachment, getAuditableServer()));
		}
		return uriReferences;
	}

	/**
	 * Returns null for a dangling handle or a load failure, the latter logged, so every caller
	 * must check for null.
	 */
	private ContentInformationArtifact createAttachmentArtifact(IAttachmentHandle handle, URIReference containerRef) {
		try {
			IAttachment attachment = (IAttachment) getAuditableServer().resolveAuditable(handle, IAttachment.FULL_PROFILE, null);
			return createAttachmentArtifact(attachment, containerRef);
		} catch (ItemNotFoundException e) {
			// would happen if there is a dangling item handle, ignore to not fail everything
		} catch (TeamRepositoryException e) {
			// some error occurred when loading this attachment, report and continue.
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.workitem.service", IStatus.ERROR, NLS.bind(Messages.getString("WorkItemIndexingService.ERROR_CREATING_INDEXARTIFACT"), handle.getItemId()), e); //$NON-NLS-1$ //$NON-NLS-2$
			WorkItemServicePlugin.getDefault().log(status);
		}

		return null;
	}

	private ContentInformationArtifact createAttachmentArtifact(IAttachment attachment, URIReference containerRef) {
		// Attachments whose content ContentInformationArtifact does not support yield null instead
		// of an artifact.
		if (ContentInformationArtifact.isSupported(attachment.getContent())) {
			URIReference id = FulltextHelper.createURIReference(attachment, getAuditableServer());
			// An unset modified date is recorded as 0.
			long modified = attachment.modified() != null ? attachment.modified().getTime() : 0;

			ContentInformationArtifact artifact =  new ContentInformationArtifact(getContentServer(), id, attachment.getName(), attachment.getContent(), null, null, containerRef, modified);
			// The attachment's context id becomes both the artifact's context and its container
			// context; the project area's item id becomes its owner.
			if (attachment.getContextId() != null) {
				artifact.setContext(attachment.getContextId());
				artifact.setContainerContext(attachment.getContextId());
			}
			if (attachment.getProjectArea() != null) {
				artifact.setOwner(attachment.getProjectArea().getItemId());
			}
			return artifact;
		}

		return null;
	}

	/**
	 * Only ContentInformationArtifact instances are disposed; other artifacts in the list are
	 * passed over.
	 */
	private void disposeArtifacts(List<IInformationArtifact> artifactsToIndex) {
		for (IInformationArtifact artifact : artifactsToIndex) {
			if (artifact instanceof ContentInformationArtifact) {
				((ContentInformationArtifact) artifact).dispose();
			}
		}
	}

	/**
	 * Groups indexed attachment references by their work item container. A hit listing several
	 * containers is added under each one of work item type, so attachment X contained in W1 and W2
	 * appears in both lists. Containers of other types are ignored.
	 */
	private HashMap<URIReference, List<URIReference>> getAttachmentReferences(List<WorkItemArtifact> containers) throws TeamRepositoryException {
		HashMap<URIReference, List<URIReference>> attachmentReferencesByContainer = new HashMap<URIReference, List<URIReference>>();

		for (IScoredResult scoredResult : searchAttachmentReferencesForContainers(containers)) {
			URIReference attachmentReference = scoredResult.getResult();
			for (URIReference container : scoredResult.getContainers()) {
				if (FulltextHelper.WORKITEM_TYPE.equals(container.getType())) {
					List<URIReference> attachmentReferences = attachmentReferencesByContainer.get(container);
					if (attachmentReferences == null) {
						attachmentReferences = new ArrayList<URIReference>();
						attachmentReferencesByContainer.put(container, attachmentReferences);
					}

					attachmentReferences.add(attachmentReference);
				}
			}
		}

		return attachmentReferencesByContainer;
	}

	/**
	 * Searches by container reference across work item and attachment scopes, constrained to
	 * attachment results and limited to the owners of the given work items. Owners are
	 * deduplicated through a HashSet, so a page from one project area passes a single owner.
	 */
	private IScoredResult[] searchAttachmentReferencesForContainers(List<WorkItemArtifact> containers) throws TeamRepositoryException {
		URIReference[] containerReferences = new URIReference[containers.size()];

		HashSet<UUID> owners = new HashSet<UUID>();
		for (int i = 0; i < containers.size(); i++) {
			WorkItemArtifact container = containers.get(i);
			containerReferences[i] = container.getId();
			owners.add(container.getOwner());
		}

		IFullTextService.SearchOptions options = new IFullTextService.SearchOptions();
		options.searchType = IFullTextService.SearchType.FIND_BY_CONTAINER_REFERENCE;
		options.containerReferences = containerReferences;
		options.searchScope = new String[] { FulltextHelper.WORKITEM_TYPE, FulltextHelper.ATTACHMENT_TYPE };
		options.owners = owners.toArray(new UUID[owners.size()]);
		options.constrainType = FulltextHelper.ATTACHMENT_TYPE;

		return getFulltextService().search(options);
	}

	/**
	 * Each getter asks the service framework for the interface on every call.
	 */
	private IWorkItemServer getWorkItemServer() {
		return (IWorkItemServer) getService(IWorkItemServer.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IFullTextService getFulltextService() {
		return (IFullTextService) getService(IFullTextService.class);
	}

	private IJPIMappingService getJPIMappingService() {
		return (IJPIMappingService) getService(IJPIMappingService.class);
	}

	private IContentService getContentServer() {
		return (IContentService) getService(IContentService.class);
	}

	private ILinkService getLinkService() {
		return (ILinkService) getService(ILinkService.class);
	}

	private IServerQueryService getQueryService() {
		return (IServerQueryService) getService(IServerQueryService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private ITransactionService getTransactionService() {
		return (ITransactionService) getService(ITransactionService.class);
	}

	/**
	 * Must receive fireIndexStartEvent first, since it sets the totals and start time that
	 * fireProgress and fireIndexEndEvent rely on. Counters only grow, so one instance covers a
	 * single rebuild.
	 */
	public static class IndexEventListener extends AbstractMigrationEventListener {

		private long fStartPreRebuildIndexTime;
		private long fWorkItemsCompleted = 0;
		private long fAttachmentsCompleted = 0;
		/**
		 * Last thousands bucket of completed work items that was logged; fireProgress compares
		 * against it.
		 */
		private long fProgressFrequencyCounter = 0;
		private long fTotalWorkItems;
		private int fTotalProjects;
		private int fCurrentProjectCount = 0;

		/**
		 * Private constructor: only the enclosing service creates listeners.
		 */
		private IndexEventListener() {
		}

		public void fireIndexStartEvent(long totalWorkItems, int nProjects) {
			fTotalWorkItems = totalWorkItems;
			fTotalProjects = nProjects;
			fStartPreRebuildIndexTime = now();
			String message = NLS.bind(Messages.getString("WorkItemIndexingService.INDEXING_START"), totalWorkItems, nProjects); //$NON-NLS-1$
			logInfo(message);
			WorkItemServicePlugin.getDefault().log(message);
		}

		public void fireIndexEndEvent() {
			long duration = now() - fStartPreRebuildIndexTime;
			String message = NLS.bind(Messages.getString("WorkItemIndexingService.INDEXING_FINISHED"), fWorkItemsCompleted, fAttachmentsCompleted, duration); //$NON-NLS-1$
			logExtraInfo(message + "\n"); //$NON-NLS-1$
			WorkItemServicePlugin.getDefault().log(message);
		}

		public void fireNewProject(String name) {
			fCurrentProjectCount++;
			String message = NLS.bind(Messages.getString("WorkItemIndexingService.INDEXING_PROJECT_STARTED"), name, fCurrentProjectCount, fTotalProjects); //$NON-NLS-1$
			logExtraInfo(message + "\n"); //$NON-NLS-1$
			WorkItemServicePlugin.getDefault().log(message);
		}

		/**
		 * Adds a batch's counts and logs only when the number of completed work items enters a new
		 * thousand. A batch that jumps over several thousands logs once. Logging needs n to differ
		 * from the counter's initial 0, so at least 1000 work items have completed and the
		 * division below never divides by zero.
		 */
		public void fireProgress(int totalWorkItems, int totalAttachments) {
			fWorkItemsCompleted += totalWorkItems;
			fAttachmentsCompleted += totalAttachments;

			long n = fWorkItemsCompleted / 1000;
			if (n != fProgressFrequencyCounter) {
				fProgressFrequencyCounter = n; // log every 1000 work items
				long duration = now() - fStartPreRebuildIndexTime;
				// Scales elapsed time by total over completed, then divides by 1000 and by 60. For
				// example, elapsed 120000, total 5000, completed 1000 gives 600000, then 600, then
				// 10.
				long expectedDuration = (duration * fTotalWorkItems / fWorkItemsCompleted) / 1000 / 60;
				String message = NLS.bind(Messages.getString("WorkItemIndexingService.INDEXING_STARTED"), fWorkItemsCompleted, fAttachmentsCompleted, duration, expectedDuration); //$NON-NLS-1$
				logExtraInfo(message + "\n"); //$NON-NLS-1$
				WorkItemServicePlugin.getDefault().log(message);
			}
		}
	}
}
