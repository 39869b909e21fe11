// Stand-in for the host platform's IWebUIRedirectService: tells whether an item location has a web UI page, and its address.
package com.ibm.team.repository.service;

public interface IWebUIRedirectService {

	/** Whether the item at the location has a page in the web UI. */
	boolean hasWebUI(com.ibm.team.repository.common.Location location);

	/** The web UI address of the item at the location, or null. */
	String getWebUIURI(com.ibm.team.repository.common.Location location) throws com.ibm.team.repository.common.TeamRepositoryException;
}
