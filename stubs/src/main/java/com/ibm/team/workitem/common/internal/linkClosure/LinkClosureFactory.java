// Stand-in for the host platform's link closure model: makes new relations and relation references as items.
package com.ibm.team.workitem.common.internal.linkClosure;

import com.ibm.team.repository.common.ItemProxy;
import com.ibm.team.workitem.common.linkClosure.IRelation;

public class LinkClosureFactory {

	public static final LinkClosureFactory eINSTANCE = new LinkClosureFactory();

	public Relation createRelation() {
		return ItemProxy.create(Relation.class, IRelation.ITEM_TYPE);
	}

	public RelationHandle createRelationHandle() {
		return ItemProxy.create(RelationHandle.class, IRelation.ITEM_TYPE);
	}
}
