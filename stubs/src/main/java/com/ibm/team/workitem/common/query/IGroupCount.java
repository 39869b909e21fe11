// Stand-in for the host platform's IGroupCount: the number of work items in one group of a group-by query.
package com.ibm.team.workitem.common.query;

public interface IGroupCount {

	String getKey();

	int getCount();
}
