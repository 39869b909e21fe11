// Stand-in for the host platform's EchoSearch: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

import java.util.List;
import com.ibm.team.repository.common.model.Scored;

public abstract class EchoSearch extends QueryRequest {

	public List<Scored> getItems() {
		return null;
	}
}
