/*
 * Base for advisable operations on query descriptors, giving subclasses the repository item
 * service, the authenticated contributor, an admin check and process area lookup from one
 * QueryRepositoryService. The usual path is getAssociatedProcessAreas collecting process area
 * handles from a descriptor's associations, then resolveProcessAreas fetching those handles as
 * full items.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQueryDescriptorOperation extends AdvisableOperation {

	protected static final String[] ALL_PERMISSIONS = new String[0];

	private final QueryRepositoryService fService;

	public AbstractQueryDescriptorOperation(String operationName, QueryRepositoryService service) {

		super(operationName, null, null, null);
		fService = service;
	}

	protected IRepositoryItemService getRepositoryItemService() {
		return fService.getService(IRepositoryItemService.class);
	}

	protected IContributorHandle getAuthenticatedUser() {
		return fService.getAuthenticatedContributor();
	}

	/**
	 * Passing the "JazzAdmins" permission check returns true; if it is denied, the caller still
	 * counts as admin when its item ID equals Contributor.ADMIN_UUID.
	 */
	protected boolean hasAdminPermission() {
		try {
			IPermissionService permissionService = fService.getService(IPermissionService.class);
			permissionService.assertPermission("JazzAdmins");
			return true;
		} catch (PermissionDeniedException e) {
			return fService.getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID);
		}
	}

	protected List<IProcessArea> resolveProcessAreas(List<IProcessAreaHandle> processAreas)
			throws TeamRepositoryException {

		List<IProcessArea> retItems = new ArrayList<IProcessArea>();
		// Items are fetched with the COMPLETE profile, and null entries in the returned array are
		// dropped, so the result can be shorter than the input and its positions need not match
		// the handles.
		IItem[] retArray = getRepositoryItemService().fetchItems(
				processAreas.toArray(new IProcessAreaHandle[processAreas.size()]),
				IRepositoryItemService.COMPLETE);

		for (IItem item : retArray) {
			if (item != null) {
				retItems.add((IProcessArea) item);
			}
		}
		return retItems;
	}

	protected List<IProcessAreaHandle> getAssociatedProcessAreas(IQueryDescriptor query) {
		List<IProcessAreaHandle> retList = new ArrayList<IProcessAreaHandle>();
		List<IAssociation> associations = query.getAssociations().getContents();
		for (IAssociation association : associations) {
			// Only association targets that are process area handles are kept; all other targets
			// are skipped, so a descriptor without such associations yields an empty list.
			if (association.getTarget() instanceof IProcessAreaHandle) {
				retList.add((IProcessAreaHandle) association.getTarget());
			}
		}
		return retList;
	}
}
