// Stand-in for the host platform's BaseRelationQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkClosure.query;

public abstract class BaseRelationQueryModel {
	public static class RelationQueryModel {
	}

	public static final Object ROOT = null;
}
