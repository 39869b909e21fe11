// Stand-in for the host platform's ServerCALMBackLinkUpdater: the engine that updates back links at the other ends of an item's links; here through the common CALMBackLinkUpdater (OSLC 2.0 JSON over HTTP, as the running program's own OSLC service serves it).
package com.ibm.team.calm.foundation.server.linking;

import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.linking.CALMBackLinkUpdater;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.ILinkType;
import java.util.HashMap;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

public class ServerCALMBackLinkUpdater {

	private final CALMBackLinkUpdater fUpdater;
	private IHttpClient fHttpClient;
	private final java.util.List<CALMBackLinkUpdater.BackLinkChange> fUndo = new java.util.ArrayList<CALMBackLinkUpdater.BackLinkChange>();

	public ServerCALMBackLinkUpdater(String linkedItemUrl, String linkedItemComment, String publicRepositoryUri, com.ibm.team.repository.service.ILocationService locationService) {
		fUpdater = new CALMBackLinkUpdater(linkedItemUrl, linkedItemComment);
	}

	/** Adds the back links (to the linked item, with its comment) at the targets of the created references, and removes them from the targets of the deleted ones, each of its link's type. */
	public IStatus updateBacklinks(IHttpClient arg0, Set<IReference> arg1, Set<IReference> arg2, boolean arg3, HashMap<ILinkType,String> arg4) {
		fHttpClient = arg0;
		java.util.List<CALMBackLinkUpdater.BackLinkChange> changes = new java.util.ArrayList<CALMBackLinkUpdater.BackLinkChange>();
		for (Set<IReference> references : java.util.Arrays.asList(arg1, arg2))
			for (IReference reference : references) {
				changes.add(new CALMBackLinkUpdater.BackLinkChange(reference.createURI().toString(), reference.getLink().getLinkTypeId(), references == arg1 ? CALMBackLinkUpdater.OperationType.ADD : CALMBackLinkUpdater.OperationType.REMOVE));
				fUndo.add(new CALMBackLinkUpdater.BackLinkChange(reference.createURI().toString(), reference.getLink().getLinkTypeId(), references == arg1 ? CALMBackLinkUpdater.OperationType.REMOVE : CALMBackLinkUpdater.OperationType.ADD));
			}
		return fUpdater.updateBacklinks(arg0, changes, arg3);
	}

	/** Undoes the changes asked (where the save fails), ignoring problems. */
	public void revert() {
		fUpdater.updateBacklinks(fHttpClient, fUndo, true);
		fUndo.clear();
	}
}
