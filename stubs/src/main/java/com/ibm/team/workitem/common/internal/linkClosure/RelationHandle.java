// Stand-in for the host platform's RelationHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkClosure;

public abstract class RelationHandle {
}
