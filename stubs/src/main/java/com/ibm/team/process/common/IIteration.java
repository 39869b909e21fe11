// Stand-in for the host platform's IIteration: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IIteration extends IProcessItem, IIterationHandle {

	IDevelopmentLineHandle getDevelopmentLine();

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("Iteration", "com.ibm.team.process"), IIterationHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String getName();

	String getId();

	IIterationHandle getParent();

	IIterationHandle[] getChildren();

	String getLabel();

	java.util.Date getStartDate();

	java.util.Date getEndDate();

	boolean isArchived();
}
