// Stand-in for the host platform's item query: a query over one item type's model, with filter, order, limit and numbered input arguments.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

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
	public static class ItemQuery extends com.ibm.team.repository.common.internal.queryast.AstQuery implements IItemQuery {
		public final IItemQueryModel model;

		public ItemQuery(IItemQueryModel model) {
			super(model);
			this.model = model;
		}

		public IItemQuery orderByDsc(ISelectionElement element) {
			addOrder(element, true);
			return this;
		}

		public IItemQuery orderByAsc(ISelectionElement element) {
			addOrder(element, false);
			return this;
		}

		public IItemQuery distinct() {
			distinct = true;
			return this;
		}
	}

	IItemQuery distinct();
}
