// Stand-in for the host platform's BaseAttributeQueryModel: the query model of the attribute item type, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseAttributeQueryModel {
	public interface AttributeQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		AttributeQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(AttributeQueryModel.class, "Attribute"); //$NON-NLS-1$
	}
}
