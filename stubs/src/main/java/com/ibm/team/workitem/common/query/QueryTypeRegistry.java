// Stand-in for the host platform's QueryTypeRegistry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public abstract class QueryTypeRegistry {

	/** The work item query type, the one query type that the work item component declares. */
	public static final String WORK_ITEM_QUERY_TYPE = "com.ibm.team.workitem.workItemType"; //$NON-NLS-1$

	/** The query type with this id (queries of any id return work items here). */
	public static IQueryType getQueryType(String id) {
		return new IQueryType() {
			public com.ibm.team.repository.common.IItemType getQueryItemType() {
				return com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE;
			}

			public String getIdentifier() {
				return id;
			}
		};
	}
}
