// Stand-in for the host platform's IQueryDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import com.ibm.team.repository.common.IAuditable;

public interface IQueryDescriptor extends IAuditable, IQueryDescriptorHandle {

	boolean getName();

	boolean getId();

	Object FULL_PROFILE = null;

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType("QueryDescriptor", "com.ibm.team.workitem"), IQueryDescriptorHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	Object DESCRIPTION_PROPERTY = null;

	Object getWorkingCopy();

	Object getDescription();

	Object getExpression();

	Object getQueryType();

	Object getAssociations();

	Object getProjectArea();

	boolean isNewItem();

	Object getItemHandle();
}
