// Stand-in for the host platform's BaseQueryDescriptorQueryModel: the query model of stored queries (QueryNode proxies from ROOT).
package com.ibm.team.workitem.common.internal.query.query;

public abstract class BaseQueryDescriptorQueryModel {
	public interface QueryDescriptorQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		QueryDescriptorQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(QueryDescriptorQueryModel.class, "QueryDescriptor"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel projectArea();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel creator();

		com.ibm.team.repository.common.query.ast.IStringField queryType();

		com.ibm.team.repository.common.query.ast.IStringField tags();

		BaseAssociationQueryModel.ManyAssociationQueryModel internalAssociations();
	}
}
