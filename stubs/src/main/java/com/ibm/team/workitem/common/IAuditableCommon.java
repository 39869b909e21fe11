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

public interface IAuditableCommon {

	<T> T getPeer(Class<T> peerInterface);
	String getRepositoryURI();

	com.ibm.team.repository.common.IContributorHandle getUser();

	Object getOrigin();

	Object queryItems(IItemQuery arg0, Object[] arg1, int arg2, Object arg3);

	Object fetchPage(UUID arg0, int arg1, int arg2, Object arg3);

	Object saveProcessItem(IIteration arg0, IProgressMonitor arg1);

	Object resolveAuditable(IDeliverableHandle arg0, ItemProfile arg1, Object arg2);

	IAuditableCommonProcess getProcess(IProjectArea arg0, Object arg1);

	Object resolveAuditablesPermissionAware(List<IAuditableHandle> arg0, ItemProfile<?> arg1, Object arg2);

	Object resolveAccessContext(UUID arg0, Object arg1);

	Object findAuditables(ItemProfile<IProjectArea> arg0, Object arg1);

	Object createAuditableHandle(IItemType arg0, UUID arg1, Object arg2);

	String getPublicRepositoryURI();

	IDevelopmentLine getDevelopmentLine(ITeamArea arg0, Object arg1);

	Object findDefaultDevelopmentLine(IProjectAreaHandle arg0, IProgressMonitor arg1);

	Object getItemQueryIterator(IItemQuery arg0, Object[] arg1, Object arg2, Object arg3);

	List<IProjectArea> resolveAuditables(List<IProjectAreaHandle> arg0, ItemProfile<IProjectArea> arg1, Object arg2);

	IDataQueryPage queryData(IDataQuery arg0, Object[] arg1, int arg2, IProgressMonitor arg3);

	<T extends com.ibm.team.repository.common.IAuditableHandle> T resolveAuditableByLocation(com.ibm.team.repository.common.Location location, ItemProfile<?> profile, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
