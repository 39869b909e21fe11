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
}
