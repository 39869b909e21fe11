// Stand-in for the host platform's BaseRelationQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.linkClosure.query;

public abstract class BaseRelationQueryModel {

	public interface RelationQueryModel extends com.ibm.team.repository.common.model.query.BaseAuditableQueryModel, com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		RelationQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(RelationQueryModel.class, "Relation"); //$NON-NLS-1$

		/** The link type id. */
		com.ibm.team.repository.common.query.ast.IStringField name();

		RelationEndReference source();

		RelationEndReference target();
	}

	/** An end of a relation, as a reference in a query. */
	public interface RelationEndReference extends com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		/** The project area of the item at this end. */
		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel projectArea();
	}
}
