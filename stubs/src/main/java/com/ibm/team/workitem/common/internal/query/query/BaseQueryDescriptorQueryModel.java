// Stand-in for the host platform's BaseQueryDescriptorQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.query;

public abstract class BaseQueryDescriptorQueryModel {
	public static class QueryDescriptorQueryModel {
	}
}
