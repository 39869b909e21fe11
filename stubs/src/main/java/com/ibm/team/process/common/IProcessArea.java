// Stand-in for the host platform's process component: a project or team area.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import java.util.List;

/**
 * Declares what a process area exposes: project area, name, members, administrators, roles,
 * description and archival.
 */
public interface IProcessArea extends IProcessItem, IAuditable, IProcessAreaHandle, IProcessContainer {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("ProcessArea", "com.ibm.team.process"), IProcessAreaHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();

	String[] getRoleAssignmentIds(IContributorHandle arg0);

	String getName();

	IContributorHandle[] getMembers();

	IContributorHandle[] getAdministrators();

	IDescription getDescription();

	boolean isArchived();
}
