// Stand-in for the host platform's work item component: reads auditable items for the work item services.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.IContent;
import java.io.OutputStream;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.query.IDataRow;
import java.io.OutputStream;
import com.ibm.team.repository.common.query.IItemQueryPage;

public interface IAuditableCommon {

	<T> T getPeer(Class<T> peerInterface);

	/** The service of that interface that this library works with. */
	<T> T getService(Class<T> serviceInterface);
	String getRepositoryURI();

	IContributorHandle getUser();

	Object getOrigin();

	/** The first page of the query's result, by the query service. */
	IItemQueryPage queryItems(IItemQuery arg0, Object[] arg1, int arg2, Object arg3) throws TeamRepositoryException;

	/** A further page of a query's result, by its token. */
	Object fetchPage(UUID arg0, int arg1, int arg2, Object arg3) throws TeamRepositoryException;

	IProcessItem saveProcessItem(IProcessItem processItem, IProgressMonitor monitor) throws TeamRepositoryException;

	<T extends IAuditable> T resolveAuditable(IAuditableHandle handle, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	IAuditableCommonProcess getProcess(IProcessAreaHandle processArea, IProgressMonitor monitor) throws TeamRepositoryException;

	<T extends IAuditable> List<T> resolveAuditablesPermissionAware(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	Object resolveAccessContext(UUID arg0, Object arg1);

	<T extends IAuditable> List<T> findAuditables(ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	IAuditableHandle createAuditableHandle(IItemType arg0, UUID arg1, Object arg2);

	String getPublicRepositoryURI();

	IDevelopmentLine getDevelopmentLine(ITeamAreaHandle teamArea,IProgressMonitor monitor) throws TeamRepositoryException;

	IDevelopmentLine findDefaultDevelopmentLine(IProjectAreaHandle arg0, IProgressMonitor arg1);

	<T extends IItemHandle> QueryIterator<T> getItemQueryIterator(IItemQuery itemQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode);

	<T extends IAuditable> List<T> resolveAuditables(List<? extends IAuditableHandle> handles, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	IDataQueryPage queryData(IDataQuery arg0, Object[] arg1, int arg2, IProgressMonitor arg3) throws TeamRepositoryException;

	/** The item that the (named) location refers to. */
	<T extends IAuditable> T resolveAuditableByLocation(Location location, ItemProfile<T> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	<T extends IAuditable> List<T> findAllCachedAuditables(ItemProfile<T> profile);

	<T extends IAuditable> T findCachedAuditable(IAuditableHandle handle, ItemProfile<T> profile);

	/** Writes the bytes of the content to the stream. */
	void retrieveContent(IContent content, OutputStream outStream,IProgressMonitor monitor) throws TeamRepositoryException;

	<T> QueryIterator<T> getDataQueryIterator(IDataQuery dataQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode);

	QueryIterator<IDataRow> getDataRowQueryIterator(IDataQuery dataQuery, Object[] parameters, UUID[] contextIds, QueryIterator.ReadMode readMode);

	/**
	 * In this stub, the name filter, the maximum and the monitor are ignored and an empty array is
	 * always returned, unlike the platform's library, which answers the repository's access groups
	 * that match the filter.
	 */
	default com.ibm.team.process.common.IAccessGroup[] getAccessGroups(String nameFilter, int max, IProgressMonitor monitor) throws TeamRepositoryException {
		return new com.ibm.team.process.common.IAccessGroup[0];
	}
}
