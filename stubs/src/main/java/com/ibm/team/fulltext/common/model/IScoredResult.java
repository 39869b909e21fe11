// Stand-in for the host platform's IScoredResult: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common.model;

public interface IScoredResult {

	Object getResult();

	Object getScore();
}
