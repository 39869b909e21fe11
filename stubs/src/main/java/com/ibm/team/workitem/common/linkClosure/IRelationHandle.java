// Stand-in for the host platform's IRelationHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.linkClosure;

public interface IRelationHandle {
}
