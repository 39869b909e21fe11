// Stand-in for the host platform's BaseCategoryQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseCategoryQueryModel {

	public interface CategoryQueryModel extends com.ibm.team.repository.common.model.query.BaseAuditableQueryModel, com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		CategoryQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(CategoryQueryModel.class, "Category"); //$NON-NLS-1$
	}
}
