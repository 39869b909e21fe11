// Stand-in for the host platform's AstQuery: the base of a query over a root query model, which names its item type; it records
// the filter, order, limit and numbered input arguments as given, for the stand-in query service to evaluate.
package com.ibm.team.repository.common.internal.queryast;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;
import com.ibm.team.repository.common.query.ast.QueryNode;

public abstract class AstQuery {
	private final com.ibm.team.repository.common.query.ast.IItemQueryModel fRoot;
	public IPredicate filter;
	public final List<Object> order = new ArrayList<Object>();
	public final List<Boolean> descending = new ArrayList<Boolean>();
	/** For each order element, the key of the state extension entry whose value orders the answer (null: the element's own value). */
	public final List<String> orderKeys = new ArrayList<String>();
	public int resultLimit = -1;
	public boolean distinct;
	private int fArgs;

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

	public void filter(IPredicate predicate) {
		filter = filter == null ? predicate : filter._and(predicate);
	}

	/** Orders the answer by the element, descending or ascending. */
	protected void addOrder(ISelectionElement element, boolean descend) {
		order.add(element);
		descending.add(Boolean.valueOf(descend));
		orderKeys.add(null);
	}

	/** Orders the answer by the value of the state extension entry with the key, ascending. */
	public com.ibm.team.repository.common.query.IQuery orderByAsc(com.ibm.team.repository.common.query.ast.IStateExtensions extensions, String key) {
		return orderBy(extensions, key, false);
	}

	/** Orders the answer by the value of the state extension entry with the key, descending. */
	public com.ibm.team.repository.common.query.IQuery orderByDsc(com.ibm.team.repository.common.query.ast.IStateExtensions extensions, String key) {
		return orderBy(extensions, key, true);
	}

	private com.ibm.team.repository.common.query.IQuery orderBy(com.ibm.team.repository.common.query.ast.IStateExtensions extensions, String key, boolean descend) {
		order.add(extensions);
		descending.add(Boolean.valueOf(descend));
		orderKeys.add(key);
		return (com.ibm.team.repository.common.query.IQuery) this;
	}

	public void setResultLimit(int limit) {
		resultLimit = limit;
	}

	public IStringInputArg newStringArg() {
		return QueryNode.make(IStringInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}

	public IDateTimeInputArg newDateTimeArg() {
		return QueryNode.make(IDateTimeInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}

	public INumericInputArg newIntegerArg() {
		return QueryNode.make(INumericInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}

	public IItemHandleInputArg newItemHandleArg() {
		return QueryNode.make(IItemHandleInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}

	public IUUIDInputArg newUUIDArg() {
		return QueryNode.make(IUUIDInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}

	public IItemTypeInputArg newItemTypeArg() {
		return QueryNode.make(IItemTypeInputArg.class, "arg", fArgs++); //$NON-NLS-1$
	}
}
