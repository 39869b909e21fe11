// Stand-in for the host platform's BaseWorkItemQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseWorkItemQueryModel {
	public static class WorkItemQueryModel {
	}
}
