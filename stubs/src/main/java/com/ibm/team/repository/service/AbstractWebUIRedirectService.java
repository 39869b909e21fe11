// Stand-in for the host platform's AbstractWebUIRedirectService: base of the services that turn an item location into its web UI address.
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractWebUIRedirectService extends AbstractService implements IWebUIRedirectService {

	/** The address of the web UI of the repository, for the project area of that name: &lt;repository&gt;/web/projects/&lt;name&gt;. */
	protected String getWebAppUri(Location loc, String projectAreaName) {
		String repo = loc.getRepoUri() != null ? loc.getRepoUri() : ""; //$NON-NLS-1$
		try {
			return repo + "web/projects/" + com.ibm.team.repository.common.internal.util.LocationUtil.encode(projectAreaName); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The item the location names, fetched complete through the item service: by item id, or by name
	 * through the location service, where a work item's name must be its number (else
	 * NumberFormatException).
	 */
	protected IItem getItem(Location loc) throws TeamRepositoryException {
		if (!loc.isItemOid()) {
			if (com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE.equals(loc.getItemType()))
				Integer.parseInt(loc.getNamedId());
			return getService(IRepositoryItemService.class).fetchItem(getService(ILocationService.class).resolveItemHandle(loc), IRepositoryItemService.COMPLETE);
		}
		return getService(IRepositoryItemService.class).fetchItem(loc.getItemHandle(), IRepositoryItemService.COMPLETE);
	}

	/** The name of the project area that the item's projectArea property (a work item's or a query's) names, or null. */
	protected String getProjectAreaNameByProperty(IItem item) throws TeamRepositoryException {
		com.ibm.team.process.common.IProjectAreaHandle handle = item instanceof com.ibm.team.workitem.common.model.IWorkItem ? ((com.ibm.team.workitem.common.model.IWorkItem) item).getProjectArea()
				: item instanceof com.ibm.team.workitem.common.query.IQueryDescriptor ? ((com.ibm.team.workitem.common.query.IQueryDescriptor) item).getProjectArea() : null;
		if (handle == null)
			return null;
		IItem area = getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
		return area instanceof com.ibm.team.process.common.IProjectArea ? ((com.ibm.team.process.common.IProjectArea) area).getName() : null;
	}
}
