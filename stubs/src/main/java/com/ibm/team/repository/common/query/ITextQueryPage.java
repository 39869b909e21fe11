// Stand-in for the host platform's ITextQueryPage: a page of text query hits with their scores.
package com.ibm.team.repository.common.query;

public interface ITextQueryPage extends IQueryPage {

	/** The hits of this page, each an {@link IScored}. */
	java.util.List<IScored> getScoredHandles();
}
