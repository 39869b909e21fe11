// Stand-in for the host platform's IQueryPage: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query;

public interface IQueryPage {

	/** The number of results on this page. */
	int getSize();

	/** The number of results of the whole query. */
	int getResultSize();

	boolean hasNext();

	/** The token of the query's results, for fetching further pages. */
	com.ibm.team.repository.common.UUID getToken();

	int getStartPosition();

	int getNextStartPosition();
}
