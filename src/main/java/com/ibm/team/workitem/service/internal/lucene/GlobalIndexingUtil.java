package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.common.NoPermissionException;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Utility class to create a global index for work items (all the ones in the
 * given list of project areas)
 */
public class GlobalIndexingUtil {

	private static final int PAGE_SIZE = 20;

	private static class Query {
		final IItemQuery query;
		final Object[] parameters;

		public Query(IItemQuery itemQuery, Object[] params) {
			this.query = itemQuery;
			this.parameters = params;
		}
	}

	/**
	 * Indexes the work items of a single page of the all work items query,
	 * starting at <code>startIndex</code>.
	 */
	public static void createGlobalIndex(IAuditableServer auditableServer,
			int startIndex, int length, int lifespan)
			throws TeamRepositoryException {
		IQueryService queryService = getQueryService(auditableServer);

		// The query runs with page size 0 only to obtain a result token; the requested window is
		// then fetched explicitly from startIndex.
		Query query = createAllWorkItemsQuery(null);
		IItemQueryPage page = queryService.queryItems(query.query,
				query.parameters, 0);
		// No permission or fulltext exception mapping here, unlike the bulk variant; indexing
		// failures of this page are only logged and swallowed by indexPage.
		page = (IItemQueryPage) queryService.fetchPage(
				page.getToken(), startIndex, length);

		IFullTextService fulltextService = auditableServer
				.getService(IFullTextService.class);

		// create index
		indexPage(auditableServer, page, fulltextService);
	}

	/**
	 * Create a global index for all work items
	 * 
	 * @throws TeamRepositoryException
	 */
	public static IStatus createGlobalIndex(IAuditableServer auditableServer)
			throws TeamRepositoryException {
		return createGlobalIndex(auditableServer, null);
	}

	/**
	 * Create a global index for work items in the given list of project areas.
	 * 
	 * @param auditableServer
	 * @param projectAreas
	 *            The list of project areas for which to create the index. If
	 *            <code>null</code> or empty then the global index for all work
	 *            items will be created.
	 * @return A status, which will contain collected problems from indexing
	 *         individual pages
	 * @throws TeamRepositoryException
	 */
	public static IStatus createGlobalIndex(IAuditableServer auditableServer,
			List<IProjectAreaHandle> projectAreas)
			throws TeamRepositoryException {
		// Collects one child status per failed page so that a bad page does not stop indexing of
		// the remaining pages.
		MultiStatus errorStatus = new MultiStatus("com.ibm.team.workitem.service", //$NON-NLS-1$
				IStatus.OK, "Error indexing work items", //$NON-NLS-1$
				null);
		// Optimization stays disabled for the whole run so the index is not reorganised after
		// every small page; the finally block turns it back on even when paging fails.
		try {

			// first stop index optimization
			IndexManagerImpl.getInstance().disableIndexOptimization();

			IQueryService queryService = getQueryService(auditableServer);

			Query query = createAllWorkItemsQuery(projectAreas);
			IItemQueryPage page = queryService.queryItems(query.query,
					query.parameters, PAGE_SIZE);

			IFullTextService fulltextService = auditableServer
					.getService(IFullTextService.class);

			// create first index page
			IStatus indexStatus = indexPage(auditableServer, page,
					fulltextService);
			if (indexStatus != null) {
				errorStatus.add(indexStatus);
			}

			// Each fetch reuses the token of the previous page and continues at its next start
			// position, so pages are walked strictly in order.
			while (page.hasNext()) {
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(),
						page.getNextStartPosition(), PAGE_SIZE);

				// index page
				indexStatus = indexPage(auditableServer, page, fulltextService);
				if (indexStatus != null) {
					errorStatus.add(indexStatus);
				}
			}
		} catch (NoPermissionException e) {
			throw new PermissionDeniedException(e.getMessage(), e);
		} catch (FulltextException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		} finally {
			try {
				// enable index optimization
				IndexManagerImpl.getInstance().enableIndexOptimization();
				// A single optimization pass after all pages are written; an exception thrown here
				// replaces any exception already leaving the try block.
				IndexManagerImpl.getInstance().optimizeIndex();
			} catch (NoPermissionException e) {
				throw new PermissionDeniedException(e.getMessage(), e);
			} catch (FulltextException e) {
				throw new TeamRepositoryException(e.getMessage(), e);
			}
		}
		// Only a non-empty MultiStatus is returned; with no failed pages the caller gets the
		// shared OK status instead.
		if (errorStatus.getChildren() != null
				&& errorStatus.getChildren().length > 0) {
			return errorStatus;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Index the given page of items and also the correspondent attachments
	 * 
	 * @return <code>null</code> on success, otherwise the error status
	 */
	private static IStatus indexPage(IAuditableServer auditableServer,
			IItemQueryPage page, IFullTextService fulltextService) {
		try {
			List<IInformationArtifact> artifactsToIndex = new ArrayList<IInformationArtifact>();

			// The handles are work item handles because the query is rooted at the work item
			// model; the raw list is passed where typed lists are expected.
			List itemHandles = page.getItemHandles();
			// get artifacts for the work items
			List<IInformationArtifact> workItemArtifacts = getWorkItemArtifacts(
					itemHandles, auditableServer);
			artifactsToIndex.addAll(workItemArtifacts);

			// get artifacts for the attachments of the page work items
			List<IInformationArtifact> attachmentArtifacts = getAttachmentArtifacts(
					itemHandles, workItemArtifacts, auditableServer);
			artifactsToIndex.addAll(attachmentArtifacts);

			// index both the work items and attachments for this page
			fulltextService.index(artifactsToIndex, false);

		} catch (Exception e) {
			IStatus status = new Status(
					IStatus.ERROR,
					"com.ibm.team.workitem.service", //$NON-NLS-1$
					IStatus.ERROR,
					Messages.getString("GlobalIndexingUtil.INDEXING_PAGE_ERROR"), e); //$NON-NLS-1$
			WorkItemServicePlugin.getDefault().log(status);
			return status;
		}
		return null;
	}

	/**
	 * Returns a list of IInformationArtifact for IWorkItem(s)
	 * 
	 * @param itemHandles
	 *            : work item handles
	 * @param server
	 *            : server
	 * @return a list of IInformationArtifact
	 */
	private static List<IInformationArtifact> getWorkItemArtifacts(
			List<? extends IWorkItemHandle> itemHandles, IAuditableServer server) throws TeamRepositoryException {
		List<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>(
				itemHandles.size());

		// Artifacts are added in the same order as the handles; getAttachmentArtifacts relies on
		// that positional match.
		for (IWorkItemHandle workItemHandle : itemHandles) {
			// add work item artifact
			WorkItemArtifact artifact = new WorkItemArtifact(workItemHandle,
					server.getService(IWorkItemServer.class), server.getService(IJPIMappingService.class));
			artifacts.add(artifact);
		}
		return artifacts;
	}

	/**
	 * Gets a list of IInformationArtifact objects for attachments (as child of
	 * the work items specified)
	 * 
	 * @param itemHandles
	 *            :work item handles
	 * @param workItemArtifacts
	 *            :list of IInformationArtifact for the work item ( see
	 *            getWorkItemArtifacts)
	 * @param server
	 *            :server
	 * @return a list of IInformationArtifact
	 * @throws TeamRepositoryException
	 */
	private static List<IInformationArtifact> getAttachmentArtifacts(
			List<? extends IWorkItemHandle> itemHandles,
			List<IInformationArtifact> workItemArtifacts,
			IAuditableServer server) throws TeamRepositoryException {
		List<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>();
		IContentService contentService = (IContentService) server
				.getService(IContentService.class);

		ILinkService linkService = (ILinkService) server
				.getService(ILinkService.class);
		ILinkServiceLibrary serviceLibrary = (ILinkServiceLibrary) linkService
				.getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory refFactory = serviceLibrary.referenceFactory();

		int i = 0;
		for (IWorkItemHandle workItemHandle : itemHandles) {
			// The index i pairs each handle with its artifact, so both lists must have the same
			// length and order.
			IInformationArtifact workItemArtifact = workItemArtifacts.get(i);
			IItemReference workItemReference = refFactory
					.createReferenceToItem(workItemHandle);
			ILinkQueryPage attachmentLinkQueryResult = serviceLibrary
					.findLinks("com.ibm.team.workitem.linktype.attachment",
							workItemReference);
			ILinkCollection allLinksFromHereOn = attachmentLinkQueryResult
					.getAllLinksFromHereOn();
			for (Object object : allLinksFromHereOn) {
				ILink link = (ILink) object;
				IReference attachmentRef = link.getTargetRef();
				// Links whose target is not an item, such as a URI reference, cannot be an
				// attachment and are skipped.
				if (!attachmentRef.isItemReference())
					continue;
				IItemHandle referencedItem = ((IItemReference) attachmentRef)
						.getReferencedItem();
				if (referencedItem instanceof IAttachmentHandle) {
					IAttachment attachment = (IAttachment) server
							.resolveAuditable(
									(IAttachmentHandle) referencedItem,
									IAttachment.FULL_PROFILE, null);
					// Attachments whose content type is not supported for full text are left out,
					// but the work item itself is still indexed.
					if (ContentInformationArtifact.isSupported(attachment
							.getContent())) {
						URIReference id = FulltextHelper.createURIReference(
								attachment, server);
						ContentInformationArtifact artifact = new ContentInformationArtifact(
								contentService, id, attachment.getName(),
								attachment.getContent(), null, null,
								workItemArtifact.getId());
						// Context and owner are only set when present, so attachments without a
						// context or project area are indexed without those values.
						if (attachment.getContextId() != null) {
							artifact.setContext(attachment.getContextId());
							artifact.setContainerContext(attachment
									.getContextId());
						}

						if (attachment.getProjectArea() != null) {
							artifact.setOwner(attachment.getProjectArea()
									.getItemId());
						}
						artifacts.add(artifact);
					}
				}
			}
			i++;
		}
		return artifacts;
	}

	/**
	 * Create a query for all work items in the given list of project areas
	 * 
	 * @param projectAreas
	 *            The list of project areas for which to create the query. If
	 *            <code>null</code> or empty then the query for all work items
	 *            will be returned.
	 * @return the query for all work items
	 */
	private static Query createAllWorkItemsQuery(
			List<IProjectAreaHandle> projectAreas) {
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(BaseWorkItemQueryModel.WorkItemQueryModel.ROOT);
		Object[] parameters = IQueryService.EMPTY_PARAMETERS;

		// With null or an empty list no filter is added and the query covers every work item.
		if ((projectAreas != null) && !projectAreas.isEmpty()) {
			// create a predicate with all the project areas
			IItemHandleInputArg[] args = new IItemHandleInputArg[projectAreas
					.size()];
			// One input argument and one parameter per project area, matched by position; for two
			// areas the predicate becomes projectArea in (arg0, arg1).
			parameters = new Object[projectAreas.size()];

			for (int i = 0; i < projectAreas.size(); i++) {
				args[i] = query.newItemHandleArg();
				parameters[i] = projectAreas.get(i);
			}

			IPredicate predicate = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT
					.projectArea()._in(args);
			query.filter(predicate);
		}

		return new Query(query, parameters);
	}

	/**
	 * Obtain a query service for the given IAuditableServer.
	 * 
	 * @return a query service for the given IAuditableServer
	 */
	private static IQueryService getQueryService(
			IAuditableServer auditableServer) {
		return auditableServer.getService(IQueryService.class);
	}

}
