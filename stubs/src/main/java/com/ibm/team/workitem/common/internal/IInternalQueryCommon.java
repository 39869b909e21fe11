// Stand-in for the host platform's IInternalQueryCommon: the internal query API that finds the query editor configuration of a project area.
package com.ibm.team.workitem.common.internal;


public interface IInternalQueryCommon {

	/** The query editor presentation the project area configures for the query type. */
	com.ibm.team.workitem.common.internal.query.presentations.QueryEditorPresentation findConfiguration(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.query.IQueryType type, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
