/*
 * Decides whether a contributor may read a work item by looking at the item's context. If read
 * permissions are disabled the answer is yes, and so it is for a public context. Otherwise the
 * user must be among the context's members. Public flags and member arrays are cached per context
 * id for the life of the instance, so later calls reuse the first answer fetched for each context.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks whether a contributor may read a work item, caching the public flag
 * and the members of each context.
 */
public class ItemReadPermissionChecker {
	private final Map<UUID, IContributorHandle[]> fMembersInContextCache= new HashMap<UUID, IContributorHandle[]>();
	private final Map<UUID, Boolean> fIsPublicCache= new HashMap<UUID, Boolean>();
	private final IContextManagerService fContextService;
	
	public ItemReadPermissionChecker(IContextManagerService contextService) {
		fContextService= contextService;
	}
	
	boolean hasPermissions(IContributorHandle user, IWorkItem item) throws TeamRepositoryException {
		// With read permissions disabled every item is readable, and neither cache is consulted or
		// filled.
		if (!fContextService.isReadPermissionEnabled()) {
			return true;
		}
		UUID contextId= item.getContextId();
		
		Boolean isPublic= fIsPublicCache.get(contextId);
		if (isPublic == null) {
			isPublic= fContextService.isPublic(contextId);
			fIsPublicCache.put(contextId, isPublic);
		}
		
		// A public context grants access before any member list is fetched, so member arrays are
		// only loaded for private contexts.
		if (isPublic) {
			return true;
		}
		
		IContributorHandle[] membersInContext= fMembersInContextCache.get(contextId);
		if (membersInContext == null) {
			membersInContext= fContextService.fetchMembersInContext(contextId);
			fMembersInContextCache.put(contextId, membersInContext);
		}
		for (IContributorHandle memberInContext : membersInContext) {
			// Members are matched by item id rather than object identity, so separately fetched
			// handles for the same contributor still match.
			if (memberInContext.sameItemId(user)) {
				return true;
			}
		}
		return false;
	}
}
