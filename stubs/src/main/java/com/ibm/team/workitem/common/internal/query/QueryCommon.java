// Stand-in for the host platform's QueryCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;

public abstract class QueryCommon {

	public Object getServiceContext() {
		return null;
	}

	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedTokenResults(UUID arg0, ItemProfile<T> arg1) {
		return null;
	}

	public Object getQueryRepositoryService() {
		return null;
	}
}
