package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HostUtil;
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.calm.CALMLinkType;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.calm.CALMLinkOperation;
import com.ibm.team.workitem.service.internal.calm.HttpAccess;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * <p>
 * This class updates the backlinks (links from the linked CALM resource to the work item) when the CALM links of a
 * work item are added or removed.
 * </p>
 * <p>
 * The update is only done when the save parameter <code>updateBacklinks</code> is passed when saving work items. With
 * the save parameter <code>ignoreBacklinkProblems</code> problems while updating the backlinks are ignored.
 * </p>
 */
public class CALMBackLinkUpdater extends WorkItemSaveParticipant {

	/**
	 * Holds the operations written by the last successful handleNotifySave so
	 * handleNotifySaveFailed can undo them; null when there is nothing to revert.
	 */
	private ArrayList<CALMLinkOperation> fSuccessfullyWritten = null;

	@Override
	public IStatus handleNotifySave(IAuditableServer auditableServer, ISaveParameter saveParameter) throws TeamRepositoryException {
		boolean updateBacklinks = saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.util.updateBacklinks"); //$NON-NLS-1$
		if (!updateBacklinks) {
			return Status.OK_STATUS;
		}
		boolean ignoreProblems = saveParameter.getAdditionalSaveParameters().contains("com.ibm.team.workitem.common.internal.util.ignoreBacklinkProblems"); //$NON-NLS-1$
		IWorkItemReferences references = saveParameter.getNewReferences();
		IWorkItem item = (IWorkItem) saveParameter.getNewState();

		List<IEndPointDescriptor> changedReferenceTypes = references.getChangedReferenceTypes();
		if (changedReferenceTypes.isEmpty()) {
			return Status.OK_STATUS;
		}
		
		IOAuthConsumerService oAuthConsumerService = auditableServer.getService(IOAuthConsumerService.class);
		HttpAccess httpAccess = new HttpAccess(oAuthConsumerService);
		// Response modification is turned on only when backlink problems are not ignored.
		httpAccess.setModifingResponse(!ignoreProblems);

		// collect calm link operation that need to be executed
		HashMap<String, CALMLinkOperation> modifications = new HashMap<String, CALMLinkOperation>();
		// The work item endpoint is built once, lazily, and only if at least one changed reference
		// type is a CALM link type.
		CALMLinkOperation.Endpoint linkTo = null;
		for (IEndPointDescriptor endPointDescriptor : changedReferenceTypes) {
			CALMLinkType linkType = CALMLinkType.getCALMLink(endPointDescriptor.getLinkType());
			if (linkType != null) {
				if (linkTo == null) {
					String resourceUrl = Location.namedLocation(item, auditableServer.getPublicRepositoryURI()).toString();
		            String label = MessageFormat.format(Messages.getClientString("CALMBackLinkUpdater.ENDPOINT_LABEL_PATTERN"), //$NON-NLS-1$
	            			String.valueOf(item.getId()), item.getHTMLSummary().getPlainText());
					linkTo =  new CALMLinkOperation.Endpoint(resourceUrl, label);
				}

				List<IReference> deletedReferences = references.getDeletedReferences(endPointDescriptor);
				for (IReference reference : deletedReferences) {
					CALMLinkOperation.Endpoint linkFrom = new CALMLinkOperation.Endpoint(reference.createURI().toString(), reference.getComment());
					/*
					 * Skip related change management links to resources whose URL contains '/cqrest/' and whose
					 * server part matches the public repository URI of this server.
					 */
					if (linkType == CALMLinkType.RELATED_CHANGE_MANAGEMENT && isCQBridgeResource(linkFrom.getResource(), auditableServer)) {
						continue;
					}
					CALMLinkOperation op = CALMLinkOperation.create(linkType, linkFrom, linkTo, false, httpAccess);
					// Keyed by resource URL, so a later operation for the same resource replaces
					// an earlier one; a created reference therefore overrides a deletion of the
					// same URL.
					modifications.put(linkFrom.getResource(), op);
				}
				List<IReference> createdReferences = references.getCreatedReferences(endPointDescriptor);
				for (IReference reference : createdReferences) {
					CALMLinkOperation.Endpoint linkFrom = new CALMLinkOperation.Endpoint(reference.createURI().toString(), reference.getComment());
					// Same exclusion as for deleted references: related change management links to
					// '/cqrest/' resources of this server get no backlink update.
					if (linkType == CALMLinkType.RELATED_CHANGE_MANAGEMENT && isCQBridgeResource(linkFrom.getResource(), auditableServer)) {
						continue;
					}
					CALMLinkOperation op = CALMLinkOperation.create(linkType, linkFrom, linkTo, true, httpAccess);
					modifications.put(linkFrom.getResource(), op);
				}
			}
		}
		if (modifications.isEmpty()) {
			return Status.OK_STATUS;
		}

		// read existing links from all involved resources
		ArrayList<CALMLinkOperation> successfullyRead = new ArrayList<CALMLinkOperation>();
		MultiStatus multiStatus = new MultiStatus("com.ibm.team.workitem.service", 70004, Messages.getClientString("CALMBackLinkUpdater.PROBLEM_ADD_OR_REMOVE_BACKLINKS"), null); //$NON-NLS-1$ //$NON-NLS-2$
		// All resources are read before anything is written, so a read failure can abort the whole
		// update before any remote change is made.
		for (CALMLinkOperation op : modifications.values()) {
			try {
				op.loadExistingState();
				successfullyRead.add(op);
			} catch (NotLoggedInException e) {
				// only rethrown when problems are not ignored
				if (!ignoreProblems) {
					// With ignoreProblems set, a resource that fails on login is silently left out
					// of the writes.
					throw e;
				}
			} catch (TeamRepositoryException e) {
				multiStatus.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70004, e.getMessage(), e)); //$NON-NLS-1$
			}
		}
		// don't write any changes when there were problems reading the existing links
		if (!multiStatus.isOK() && !ignoreProblems) {
			return createMergedStatus(multiStatus);
		}
		
		// remember which links were written so far for possible revert
		ArrayList<CALMLinkOperation> successfullyWritten = new ArrayList<CALMLinkOperation>();
		// write all modifications
		for (CALMLinkOperation op : successfullyRead) {
			// On a failure with problems not ignored, every earlier write is reverted first, so
			// remote resources are left as they were before this save.
			try {
				op.writeModications();
				successfullyWritten.add(op);
			} catch (NotLoggedInException e) {
				// only rethrown when problems are not ignored
				if (!ignoreProblems) {
					// revert all successful updates
					revertChanges(successfullyWritten);
					throw e;
				}
			} catch (TeamRepositoryException e) {
				if (!ignoreProblems) {
					// revert all successful updates
					revertChanges(successfullyWritten);
					return new Status(IStatus.ERROR, "com.ibm.team.workitem.service", 70004, e.getMessage(), e); //$NON-NLS-1$
				}
			}
		}
		// remember to revert if the save fails
		fSuccessfullyWritten = successfullyWritten;
		return Status.OK_STATUS;
	}
	
	/**
	 * Reverts the backlink changes written in handleNotifySave.
	 */
	@Override
	public void handleNotifySaveFailed(ISaveOperationParameter saveOperationParameter) {
		// Reset after reverting so a second failure notification does not revert twice.
		if (fSuccessfullyWritten != null) {
			revertChanges(fSuccessfullyWritten);
			fSuccessfullyWritten = null;
		}
	}

	/**
	 * Returns whether the resource URL contains '/cqrest/' and its server part matches the public repository URI.
	 * 
	 * @param resourceURL
	 *			the resource URL to check
	 * @param auditableServer
	 *			used for accessing the publicRepositoryURI
	 * @return <code>true</code> if the resource URL is a '/cqrest/' resource of this server
	 */
	private static boolean isCQBridgeResource(String resourceURL, IAuditableServer auditableServer) {
		final String INFIX = "/cqrest/"; //$NON-NLS-1$
		int serviceIndex = resourceURL.indexOf(INFIX);
		if (serviceIndex == -1) {
			return false;
		}
		String serverURL = resourceURL.substring(0, serviceIndex + 1);
		String publicRepositoryURI = auditableServer.getPublicRepositoryURI();
		if (!publicRepositoryURI.endsWith("/")) { //$NON-NLS-1$
			publicRepositoryURI = publicRepositoryURI + '/';
		}
		return isSameURI(serverURL, publicRepositoryURI);
	}

	
	/**
	 * Compares the path and the authority of the given URI Strings.
	 * 
	 * @param uriString1
	 * 			The first URI_String to compare
	 * @param uriString2
	 * 			The second URI_String to compare
	 * @return <code>true</code> if both strings are equal or both URIs have the same path and an equivalent authority
	 */
	private static boolean isSameURI(String uriString1, String uriString2) {
		// run a simple string check first
		if (uriString1.equals(uriString2)) {
			return true;
		}
		// now we do a comparison of the authority info and the path
		try {
			URI uri1 = new URI(uriString1);
			URI uri2 = new URI(uriString2);
			// Paths must match exactly, while authorities are compared through
			// HostUtil.authorityEquiv, so differing host spellings can still count as the same
			// server.
			if(uri1.getPath().equals(uri2.getPath()) && HostUtil.authorityEquiv(uri1, uri2)) {
				return true;
			} else {
				return false;
			}
		} catch (URISyntaxException ex) {
			// A string that is not a valid URI is treated as a different server.
			return false;
		}
	}
	
	/**
	 * Revert all changes that have been saved so far. Problems when restoring the previous state are ignored.
	 * 
	 * @param successfullyWritten
	 *            a list of CALMLinkOperation that have already written their modifications to the source resource.
	 */
	private void revertChanges(ArrayList<CALMLinkOperation> successfullyWritten) {
		for (CALMLinkOperation op : successfullyWritten) {
			try {
				// Each operation is reverted on its own; a failing revert does not stop the rest.
				op.revertModications();
			} catch (TeamRepositoryException e) {
				// ignored, continue with the remaining operations
			}
		}
	}

	private IStatus createMergedStatus(MultiStatus multiStatus) {
		IStatus[] children = multiStatus.getChildren();
		// take over the status message from the original exception if there is only one status
		if (children.length == 1) {
			// A single problem is returned as is, keeping its own message and exception.
			return children[0];
		}

		StringBuilder builder = new StringBuilder();
		for (IStatus status : children) {
			// Several messages are joined with '|', leaving a trailing '|'; the exceptions of the
			// children are not carried over.
			builder.append(status.getMessage()).append('|');
		}
		return new Status(multiStatus.getSeverity(), multiStatus.getPlugin(), multiStatus.getCode(), builder.toString(), null);
	}

}
