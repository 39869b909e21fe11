// Stand-in for the host platform's work item query model: the item type a query statement selects.
package com.ibm.team.workitem.common.expression;

public class SelectClause {

	private final com.ibm.team.repository.common.IItemType fItemType;

	public SelectClause(com.ibm.team.repository.common.IItemType itemType) {
		fItemType = itemType;
	}

	public com.ibm.team.repository.common.IItemType getItemType() {
		return fItemType;
	}
}
