// Stand-in for the host platform's IBackLinkUpdaterHandler: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.server.linking;

public interface IBackLinkUpdaterHandler {

	BackLinkUpdater create(com.ibm.team.repository.common.IItemHandle item, com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ResourceVersion version);

	boolean supportsVersion(String version);
}
