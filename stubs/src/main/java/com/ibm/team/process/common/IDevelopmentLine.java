// Stand-in for the host platform's IDevelopmentLine: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface IDevelopmentLine extends IProcessItem, IDevelopmentLineHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("DevelopmentLine", "com.ibm.team.process"), IDevelopmentLineHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();

	IIterationHandle getCurrentIteration();

	String getLabel();

	/** The development line's id. */
	default String getId() {
		// This stub always gives null, not the line's id.
		return null;
	}

	default String getName() {
		return getLabel();
	}

	default boolean isArchived() {
		return false;
	}

	/** The top-level iterations of the development line. */
	IIterationHandle[] getIterations();
}
