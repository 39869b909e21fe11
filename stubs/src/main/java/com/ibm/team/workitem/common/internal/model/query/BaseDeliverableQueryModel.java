// Stand-in for the host platform's BaseDeliverableQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseDeliverableQueryModel {

	public interface DeliverableQueryModel extends com.ibm.team.repository.common.model.query.BaseAuditableQueryModel, com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		DeliverableQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(DeliverableQueryModel.class, "Deliverable"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.IField sequenceValue();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel projectArea();

		/** Items of this model for which an item of the other model exists with equal fields and matching the predicate. */
		com.ibm.team.repository.common.query.ast.IPredicate _exists(com.ibm.team.repository.common.query.ast.IItemQueryModel other, com.ibm.team.repository.common.query.ast.IField field, com.ibm.team.repository.common.query.ast.IField otherField, com.ibm.team.repository.common.query.ast.IPredicate predicate);
	}
}
