// Stand-in for the host platform's process component: a project area.
package com.ibm.team.process.common;

public interface IProjectArea extends IProcessArea, IProjectAreaHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("ProjectArea", "com.ibm.team.process"), IProjectAreaHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	Object isInitialized();

	Object getWorkingCopy();

	Object isArchived();

	Object getDevelopmentLines();

	String getName();
}
