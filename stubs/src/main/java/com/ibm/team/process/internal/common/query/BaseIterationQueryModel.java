// Stand-in for the host platform's BaseIterationQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.process.internal.common.query;

public abstract class BaseIterationQueryModel {

	public interface IterationQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		IterationQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(IterationQueryModel.class, "Iteration"); //$NON-NLS-1$
	}
}
