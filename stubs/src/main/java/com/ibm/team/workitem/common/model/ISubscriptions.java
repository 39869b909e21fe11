// Stand-in for the host platform's ISubscriptions: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;

public interface ISubscriptions {

	boolean contains(IContributorHandle arg0);

	void add(IContributorHandle arg0);

	IContributorHandle[] getContents();

	void remove(IContributorHandle contributor);
}
