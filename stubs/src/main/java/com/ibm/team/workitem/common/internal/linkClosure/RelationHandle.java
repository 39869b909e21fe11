// Stand-in for the host platform's link closure model: the implementation type of a relation reference.
package com.ibm.team.workitem.common.internal.linkClosure;

public interface RelationHandle extends com.ibm.team.workitem.common.linkClosure.IRelationHandle {

	void setItemId(com.ibm.team.repository.common.UUID itemId);
}
