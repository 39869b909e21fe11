/*
 * Rebuilds the work item text index for the text index migration framework, with no preparation
 * step.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.textindex.AbstractTextIndexer;
import com.ibm.team.workitem.service.internal.lucene.IWorkItemIndexingService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class WorkItemReIndexer extends AbstractTextIndexer {

	/**
	 * There is nothing to prepare, so this reports success.
	 */
	public IStatus preRebuildTextIndex() {
		return Status.OK_STATUS;
	}
	
	/**
	 * Delegates to the work item indexing service and returns its status unchanged.
	 */
	public IStatus rebuildTextIndex() throws TeamRepositoryException {
		return getWorkItemIndexingService().createGlobalIndex();
	}

	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService) getService(IWorkItemIndexingService.class);
	}
}
