// Stand-in for the host platform's ServerCALMBackLinkUpdater: the engine that updates back links on other servers; plain here (no other servers are reached).
package com.ibm.team.calm.foundation.server.linking;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkType;
import java.util.HashMap;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

public class ServerCALMBackLinkUpdater {

	public ServerCALMBackLinkUpdater(String linkedItemUrl, String linkedItemComment, String publicRepositoryUri, com.ibm.team.repository.service.ILocationService locationService) {
	}

	/** Would add and remove the back links on the other servers; none is reached from here, so nothing is changed and all is well. */
	public IStatus updateBacklinks(IHttpClient arg0, Set<IReference> arg1, Set<IReference> arg2, boolean arg3, HashMap<ILinkType,String> arg4) {
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}

	public void revert() {
		}
}
