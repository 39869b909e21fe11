// Stand-in for the host platform's IProjectLink: a link from a project area to an area of another application.
package com.ibm.team.process.common;

public interface IProjectLink extends com.ibm.team.repository.common.IAuditable, IProjectLinkHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("ProjectLink", "com.ibm.team.process"), IProjectLinkHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	/** The id of the kind of link. */
	String getLinkType();
}
