// Stand-in for the host platform's QueryCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;

public abstract class QueryCommon {

	public Object getServiceContext() {
		return null;
	}

	public Object getResolvedTokenResults(UUID arg0, ItemProfile<?> arg1) {
		return null;
	}

	public Object getQueryRepositoryService() {
		return null;
	}
}
