/*
 * Process-governed operation that deletes one query descriptor by handle. initialize must run
 * first: it fetches the descriptor and picks the process areas whose permissions apply, and
 * getActions, getProcessArea and getSecondaryProcessAreas all read the fields it sets. A query
 * created by the current user and associated with no process area requires ALL_PERMISSIONS; any
 * other requires only the delete action, in the primary area and in every secondary area alike.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class QueryDescriptorDeleteOperation extends AbstractQueryDescriptorOperation {
	
	public static final String QUERYDESCRIPTOR_DELETE_OPERATION_ID = "com.ibm.team.workitem.server.deleteQuery"; //$NON-NLS-1$
	public static final String ACTION_DELETE = "delete"; //$NON-NLS-1$

	private static final String[] ACTIONS = new String[]{ACTION_DELETE};
	private final IQueryDescriptorHandle fDescriptorHandle;
	private IQueryDescriptor fDescriptor;
	private IProcessArea fProcessArea;
	private List<IProcessArea> fAssociatedProcessAreas;

	public QueryDescriptorDeleteOperation(IQueryDescriptorHandle handle, QueryRepositoryService queryRepositoryService) {
		super(QUERYDESCRIPTOR_DELETE_OPERATION_ID, queryRepositoryService);
		fDescriptorHandle = handle;
	}

	/**
	 * The deletion goes straight through the repository item service, and no operation report is
	 * returned.
	 */
	public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
		getRepositoryItemService().deleteItem(fDescriptorHandle);
		return null;
	}
    
	public String[] getActions() {
		if (isPrivateQuery())
			return ALL_PERMISSIONS;
		else
			return ACTIONS;
	}
	
	@Override
	public IProcessArea getProcessArea() {
		return fProcessArea;
	}
	
	@Override
	public IProcessArea[] getSecondaryProcessAreas() {
		if(fAssociatedProcessAreas != null)
			return fAssociatedProcessAreas.toArray(new IProcessArea[fAssociatedProcessAreas.size()]);
		else
			return super.getSecondaryProcessAreas();
	}

	public String [] getSecondaryActions(IProcessArea secondaryArea) {
		return getActions();
	}

	/**
	 * Reads fDescriptor, so initialize must have run; the creator and the associations are both
	 * checked on the descriptor as fetched there.
	 */
	private boolean isPrivateQuery() {
		if (fDescriptor.getCreator().sameItemId(getAuthenticatedUser()) && getAssociatedProcessAreas(fDescriptor).isEmpty())
			return true;
		return false;
	}
	
	/**
	 * The first associated process area becomes the primary one and is removed from the list,
	 * leaving the rest as secondary areas; when there are none, the descriptor's project area
	 * becomes the primary and the empty list is kept.
	 */
	public void initialize() throws TeamRepositoryException {
		fDescriptor = (IQueryDescriptor) getRepositoryItemService().fetchItem(fDescriptorHandle, IRepositoryItemService.COMPLETE);
		fAssociatedProcessAreas = resolveProcessAreas(getAssociatedProcessAreas(fDescriptor));
		if(fAssociatedProcessAreas.isEmpty())
		{
			fProcessArea = (IProjectArea) getRepositoryItemService().fetchItem(fDescriptor.getProjectArea(), IRepositoryItemService.COMPLETE);
		}
		else
			fProcessArea = fAssociatedProcessAreas.remove(0);
	}
}
