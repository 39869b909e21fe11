// Stand-in for the host platform's BaseContributorQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.repository.common.model.query;

public abstract class BaseContributorQueryModel {

	public interface ContributorQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		ContributorQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(ContributorQueryModel.class, "Contributor"); //$NON-NLS-1$
		com.ibm.team.repository.common.query.ast.IStringField name();
		com.ibm.team.repository.common.query.ast.IStringField emailAddress();
		com.ibm.team.repository.common.query.ast.IStringField userId();
	}
}
