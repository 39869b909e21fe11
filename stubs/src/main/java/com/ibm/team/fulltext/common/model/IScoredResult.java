// Stand-in for the host platform's IScoredResult: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;

public interface IScoredResult {

	URIReference getResult();

	Long getScore();

	/** The references of the documents that contain the hit. */
	URIReference[] getContainers();
}
