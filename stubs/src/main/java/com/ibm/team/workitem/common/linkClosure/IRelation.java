// Stand-in for the host platform's IRelation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.linkClosure;

public interface IRelation {

	Object getSource();

	Object getTarget();

	Object ITEM_TYPE = null;
}
