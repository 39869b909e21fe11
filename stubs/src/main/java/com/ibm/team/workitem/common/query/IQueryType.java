// Stand-in for the host platform's IQueryType: a query type (its id and the item type its queries return).
package com.ibm.team.workitem.common.query;

public interface IQueryType {

	/** The item type that queries of this type return. */
	com.ibm.team.repository.common.IItemType getQueryItemType();

	/** The id of the query type, such as the work item query type's. */
	String getIdentifier();
}
