// Stand-in for the host platform's IItemQueryPage: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IItemQueryPage extends IQueryPage {

	com.ibm.team.repository.common.IItemHandle[] handlesAsArray();

	@SuppressWarnings("rawtypes")
	java.util.List getItemHandles();
}
