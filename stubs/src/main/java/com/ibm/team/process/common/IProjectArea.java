// Stand-in for the host platform's process component: a project area.
package com.ibm.team.process.common;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("ProjectArea", "com.ibm.team.process"), IProjectAreaHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	boolean isInitialized();

	Object getWorkingCopy();

	boolean isArchived();

	com.ibm.team.process.common.IDevelopmentLineHandle[] getDevelopmentLines();

	String getName();

	/** Handles to the area's links to areas of other applications. */
	IProjectLinkHandle[] getProjectLinks();

	IDevelopmentLineHandle getProjectDevelopmentLine();
}
