// Stand-in for the host platform's IResolvedResult: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public interface IResolvedResult<T> {

	T getItem();

	/** The relevance of the result (for full text queries); 0 otherwise. */
	double getScore();
}
