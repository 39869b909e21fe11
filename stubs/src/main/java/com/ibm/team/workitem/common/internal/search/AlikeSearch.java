// Stand-in for the host platform's AlikeSearch: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

import com.ibm.team.workitem.common.model.IWorkItemHandle;

public abstract class AlikeSearch extends QueryRequest {

	public IWorkItemHandle getWorkitem() {
		return null;
	}
}
