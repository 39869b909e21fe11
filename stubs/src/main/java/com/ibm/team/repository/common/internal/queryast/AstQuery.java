// Stand-in for the host platform's AstQuery: the base of a query over a root query model, which names its item type.
package com.ibm.team.repository.common.internal.queryast;

public abstract class AstQuery {
	private final com.ibm.team.repository.common.query.ast.IItemQueryModel fRoot;

	protected AstQuery(com.ibm.team.repository.common.query.ast.IItemQueryModel root) {
		fRoot = root;
	}

	/** The item type of the root model (the stand-in's root node is named by the item type). */
	public com.ibm.team.repository.common.IItemType getRootItemType() {
		com.ibm.team.repository.common.query.ast.QueryNode node = com.ibm.team.repository.common.query.ast.QueryNode.of(fRoot);
		for (com.ibm.team.repository.common.IItemType type : com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getAllItemTypes())
			if (node != null && type.getName().equals(node.op))
				return type;
		return null;
	}
}
