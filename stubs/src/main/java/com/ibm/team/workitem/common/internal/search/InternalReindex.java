// Stand-in for the host platform's InternalReindex: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.search;

public abstract class InternalReindex extends QueryRequest {

	public int getStartIndex() {
		return 0;
	}

	public int getLength() {
		return 0;
	}

	public int getLifespan() {
		return 0;
	}
}
