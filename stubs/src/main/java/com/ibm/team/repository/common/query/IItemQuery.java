// Stand-in for the host platform's item query: a query over one item type's model, with filter, order, limit and numbered input arguments.
package com.ibm.team.repository.common.query;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.QueryNode;

public interface IItemQuery extends IQuery {

	IFactory FACTORY = new IFactory() {
		public IItemQuery newInstance(IItemQueryModel model) {
			return new ItemQuery(model);
		}
	};

	public interface IFactory {
		IItemQuery newInstance(IItemQueryModel model);
	}

	/** The item query: its model, filter, order and limit as given, for the stand-in query service to evaluate. */
	public static class ItemQuery implements IItemQuery {
		public final IItemQueryModel model;
		public IPredicate filter;
		public final List<ISelectionElement> order = new ArrayList<ISelectionElement>();
		public final List<Boolean> descending = new ArrayList<Boolean>();
		public int resultLimit = -1;
		public boolean distinct;
		private int fArgs;

		public ItemQuery(IItemQueryModel model) {
			this.model = model;
		}

		public void filter(IPredicate predicate) {
			filter = filter == null ? predicate : filter._and(predicate);
		}

		public IItemQuery orderByDsc(ISelectionElement element) {
			order.add(element);
			descending.add(Boolean.TRUE);
			return this;
		}

		public IItemQuery orderByAsc(ISelectionElement element) {
			order.add(element);
			descending.add(Boolean.FALSE);
			return this;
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

		public com.ibm.team.repository.common.query.ast.IUUIDInputArg newUUIDArg() {
			return QueryNode.make(com.ibm.team.repository.common.query.ast.IUUIDInputArg.class, "arg", fArgs++); //$NON-NLS-1$
		}

		public IItemQuery distinct() {
			distinct = true;
			return this;
		}

		public com.ibm.team.repository.common.query.ast.IItemTypeInputArg newItemTypeArg() {
			return QueryNode.make(com.ibm.team.repository.common.query.ast.IItemTypeInputArg.class, "arg", fArgs++); //$NON-NLS-1$
		}
	}

	IItemQuery distinct();
}
