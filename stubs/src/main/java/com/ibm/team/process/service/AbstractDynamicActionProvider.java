// Stand-in for the host platform's AbstractDynamicActionProvider: a service that offers the process
// editor actions computed at run time (DynamicAction: id, name, description) for an action path.
package com.ibm.team.process.service;

import com.ibm.team.repository.service.AbstractService;

public abstract class AbstractDynamicActionProvider extends AbstractService {

	/** An action computed by a provider. */
	public static class DynamicAction {
		private final AbstractDynamicActionProvider fProvider;
		private final String fId;
		private final String fName;
		private final String fDescription;

		public DynamicAction(AbstractDynamicActionProvider provider, String id, String name, String description) {
			fProvider = provider;
			fId = id;
			fName = name;
			fDescription = description;
		}

		public AbstractDynamicActionProvider getProvider() {
			return fProvider;
		}

		public String getId() {
			return fId;
		}

		public String getName() {
			return fName;
		}

		public String getDescription() {
			return fDescription;
		}
	}

	private com.ibm.team.process.common.IProcessContainer fProcessContainer;

	/** Called by the host before computeActions: the process area the actions are computed for. */
	public void setProcessContainer(com.ibm.team.process.common.IProcessContainer container) {
		fProcessContainer = container;
	}

	protected com.ibm.team.process.common.IProcessContainer getProcessContainer() {
		return fProcessContainer;
	}

	protected com.ibm.team.repository.common.service.IQueryService getQueryService() {
		return getService(com.ibm.team.repository.common.service.IQueryService.class);
	}

	protected com.ibm.team.repository.service.IRepositoryItemService getRepositoryItemService() {
		return getService(com.ibm.team.repository.service.IRepositoryItemService.class);
	}
}
