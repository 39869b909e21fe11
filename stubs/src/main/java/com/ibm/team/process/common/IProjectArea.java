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

	/** Adds an attachment to the area; it is saved with the area. */
	void addAttachment(IProcessAttachment attachment);

	void removeAttachment(IProcessAttachment attachment);

	/** Whether the contributor is an administrator of the area. */
	boolean hasAdministrator(com.ibm.team.repository.common.IContributorHandle contributor);

	ITeamAreaHierarchy getTeamAreaHierarchy();

	/** The state this one was saved over, or null for the first state. */
	com.ibm.team.repository.common.IAuditableHandle getPredecessorState();

	/** Handles to the team areas of the project area. */
	java.util.List<ITeamAreaHandle> getTeamAreas();
}
