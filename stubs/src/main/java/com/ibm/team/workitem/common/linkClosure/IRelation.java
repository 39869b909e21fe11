// Stand-in for the host platform's link closure model: a stored relation: the source reaches the target through links of the named link type.
package com.ibm.team.workitem.common.linkClosure;

import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface IRelation extends IRelationHandle, com.ibm.team.repository.common.IAuditable {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.ItemProxy.type(com.ibm.team.workitem.common.internal.linkClosure.Relation.class, "Relation", "com.ibm.team.workitem"); //$NON-NLS-1$ //$NON-NLS-2$

	IWorkItemHandle getSource();

	IWorkItemHandle getTarget();

	/** The link type id. */
	String getName();
}
