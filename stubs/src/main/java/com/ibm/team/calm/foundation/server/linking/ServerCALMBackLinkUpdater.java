// Stand-in for the host platform's ServerCALMBackLinkUpdater: declared from the calls that the work item service makes.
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

	public IStatus updateBacklinks(IHttpClient arg0, Set<IReference> arg1, Set<IReference> arg2, boolean arg3, HashMap<ILinkType,String> arg4) {
		return null;
	}

	public void revert() {
		}
}
