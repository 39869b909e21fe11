// Stand-in for the host platform's IDataQueryResult: the rows that a data query answers, one at a time.
package com.ibm.team.repository.service;

public interface IDataQueryResult {

	boolean hasNext();

	com.ibm.team.repository.common.query.IDataRow nextDataRow();

	boolean isClosed();

	void close();
}
