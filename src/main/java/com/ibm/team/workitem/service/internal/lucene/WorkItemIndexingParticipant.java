/*
 * Connects work items to the full-text framework by delegating to the IWorkItemIndexingService
 * that getService returns. updateIndex converts the framework's millisecond bounds to Timestamps.
 * resolve keeps only references typed as work items, makes their relative URIs absolute against
 * the public repository URL, and asks the service for artifacts.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.AbstractIndexingParticipant;
import com.ibm.team.fulltext.service.IndexUpdater;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WorkItemIndexingParticipant extends AbstractIndexingParticipant {
	
	public WorkItemIndexingParticipant() {
	}

	public void updateIndex(long lowerBound, long upperBound, IndexUpdater updater) throws TeamRepositoryException {
		getWorkItemIndexingService().updateIndex(new Timestamp(lowerBound), new Timestamp(upperBound), updater);
	}

	public Collection<IInformationArtifact> resolve(Collection<URIReference> references) throws TeamRepositoryException {
		List<IWorkItemHandle> workItems = toHandles(references);
		return getWorkItemIndexingService().getArtifacts(workItems);
	}
	
	private List<IWorkItemHandle> toHandles(Collection<URIReference> references) throws TeamRepositoryException {
		List<IWorkItemHandle> handles = new ArrayList<IWorkItemHandle>(references.size());
		for (URIReference reference : references) {
			// References of any other type, such as attachments, are dropped without error.
			if (FulltextHelper.WORKITEM_TYPE.equals(reference.getType())) {
				Location location = Location.location(reference.getURI());
				// Stored URIs are relative (see FulltextHelper), so they are resolved against the
				// public repository URL before taking a handle.
				Location absLocation = Location.location(location, getPublicRepositoryURL(), null);
				IItemHandle itemHandle = absLocation.getItemHandle();
				// Handles that are not work item handles are skipped, so the result can be shorter
				// than the input.
				if (itemHandle != null && itemHandle instanceof IWorkItemHandle) {
					handles.add((IWorkItemHandle) itemHandle);
				}
			}
		}
		return handles;
	}
	
	private IWorkItemIndexingService getWorkItemIndexingService() {
		return (IWorkItemIndexingService) getService(IWorkItemIndexingService.class);
	}
}
