// Stand-in for the host platform's ILinkQueryPage: declared from the calls that the work item service makes.
package com.ibm.team.links.common;

import java.util.List;

public interface ILinkQueryPage {

	ILinkCollection getLinks();

	ILinkCollection getAllLinksFromHereOn();
}
