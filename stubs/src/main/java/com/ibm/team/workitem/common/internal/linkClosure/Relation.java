// Stand-in for the host platform's Relation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkClosure;

public abstract class Relation {
}
