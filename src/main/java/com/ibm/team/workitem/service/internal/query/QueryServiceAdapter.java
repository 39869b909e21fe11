/*
 * Supplies QueryServer as the service implementation, built with a server service context bound to
 * this adapter.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.workitem.service.internal.ServerServiceContext;
import com.ibm.team.workitem.service.internal.ServiceAdapter;

public class QueryServiceAdapter extends ServiceAdapter {

	public QueryServiceAdapter() {
		super(QueryServer.class);
	}

	@Override
	protected Object createImplementation() {
		return new QueryServer(new ServerServiceContext(this));	
	}
}
