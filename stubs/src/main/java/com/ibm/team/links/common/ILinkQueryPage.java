// Stand-in for the host platform's ILinkQueryPage: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

import java.util.List;

public interface ILinkQueryPage {

	ILinkCollection getLinks();

	ILinkCollection getAllLinksFromHereOn();

	/** The next page, or null after the last. */
	ILinkQueryPage next() throws com.ibm.team.repository.common.TeamRepositoryException;
}
