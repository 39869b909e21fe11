// Stand-in for the host platform's BaseEnumerationQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.enumeration.query;

public abstract class BaseEnumerationQueryModel {

	public interface EnumerationQueryModel extends com.ibm.team.repository.common.model.query.BaseAuditableQueryModel, com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		EnumerationQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(EnumerationQueryModel.class, "Enumeration"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel projectArea();

		com.ibm.team.repository.common.query.ast.IStringField identifier();
	}
}
