// Stand-in for the host platform's work item query model: the item type a query statement selects.
package com.ibm.team.workitem.common.expression;

import java.util.List;

public class SelectClause {

	private final com.ibm.team.repository.common.IItemType fItemType;

	public SelectClause(com.ibm.team.repository.common.IItemType itemType) {
		fItemType = itemType;
	}

	public com.ibm.team.repository.common.IItemType getItemType() {
		return fItemType;
	}

	private final java.util.List<SortCriteria> fSortCriteria = new java.util.ArrayList<SortCriteria>();

	/** The sort keys of the statement's results, first key first (a list to add to). */
	public java.util.List<SortCriteria> getSortCriteria() {
		return fSortCriteria;
	}

	private final java.util.List<String> fColumnIdentifiers = new java.util.ArrayList<String>();

	/** Adds the attributes whose values the results show, as columns in order. */
	public void addColumnIdentifiers(List<String> arg0) {
		if (arg0 != null)
			fColumnIdentifiers.addAll(arg0);
	}

	/** The identifiers of the result columns, in order (a list to add to). */
	public java.util.List<String> getColumnIdentifiers() {
		return fColumnIdentifiers;
	}

	public boolean hasColumns() {
		return !fColumnIdentifiers.isEmpty();
	}
}
