/*
 * The contract for the server service that builds and refreshes the work item full-text index and
 * turns work items into IInformationArtifact values. WorkItemIndexingParticipant calls updateIndex
 * and getArtifacts on it.
 */
package com.ibm.team.workitem.service.internal.lucene;

import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.IndexUpdater;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

public interface IWorkItemIndexingService {
	
	public IStatus createGlobalIndex() throws TeamRepositoryException;
	public IStatus createGlobalIndexForProjects(List<IProjectAreaHandle> projectAreaHandles) throws TeamRepositoryException;
	/**
	 * The two timestamps bound the window of changes to index. WorkItemIndexingParticipant builds
	 * them from millisecond values.
	 */
	public void updateIndex(Timestamp lowerBound, Timestamp upperBound, IndexUpdater updater) throws TeamRepositoryException;
	Collection<IInformationArtifact> getArtifacts(List<IWorkItemHandle> workItems) throws TeamRepositoryException;
	Collection<IInformationArtifact> getArtifacts2(IWorkItem workItem, IWorkItemReferences references) throws TeamRepositoryException;

}
