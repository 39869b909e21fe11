// Stand-in for the host platform's link closure model: the implementation type of a relation, made by LinkClosureFactory.
package com.ibm.team.workitem.common.internal.linkClosure;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.linkClosure.IRelation;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public interface Relation extends IRelation, RelationHandle {

	void initNew();

	void setName(String name);

	void setSource(IWorkItemHandle source);

	void setTarget(IWorkItemHandle target);

	void setContextId(UUID contextId);
}
