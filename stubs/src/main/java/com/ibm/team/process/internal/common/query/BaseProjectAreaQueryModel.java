// Stand-in for the host platform's BaseProjectAreaQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.process.internal.common.query;

public abstract class BaseProjectAreaQueryModel {
	public interface ProjectAreaQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		ProjectAreaQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(ProjectAreaQueryModel.class, "ProjectArea"); //$NON-NLS-1$
		com.ibm.team.repository.common.query.ast.IStringField name();

		com.ibm.team.repository.common.query.ast.IBooleanField archived();

		com.ibm.team.repository.common.query.ast.IBooleanField isInitialized();
	}
}
