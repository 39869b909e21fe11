// Stand-in for the host platform's IDataQueryResult: the rows that a data query answers, one at a time.
package com.ibm.team.repository.service;

public interface IDataQueryResult {

	boolean hasNext();

	com.ibm.team.repository.common.query.IDataRow nextDataRow();

	boolean isClosed();

	void close();

	/** The remaining rows as an array. */
	default com.ibm.team.repository.common.query.IDataRow[] toDataRowArray() {
		java.util.List<com.ibm.team.repository.common.query.IDataRow> rows = new java.util.ArrayList<com.ibm.team.repository.common.query.IDataRow>();
		while (hasNext())
			rows.add(nextDataRow());
		return rows.toArray(new com.ibm.team.repository.common.query.IDataRow[rows.size()]);
	}
}
