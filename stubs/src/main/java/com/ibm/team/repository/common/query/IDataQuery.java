// Stand-in for the host platform's IDataQuery: a query over a model that answers rows of selected fields (or aggregates such as max), with filter, order, limit and numbered input arguments.
package com.ibm.team.repository.common.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.QueryNode;

public interface IDataQuery extends IQuery {

	IFactory FACTORY = new IFactory() {
		public IDataQuery newInstance(IDynamicQueryModel model) {
			return new DataQuery(model);
		}
	};

	public interface IFactory {
		IDataQuery newInstance(IDynamicQueryModel model);
	}

	/** The columns of each answered row. */
	void select(ISelectionElement... elements);

	/** The largest value of the field among the matching rows. */
	ISelectionElement max(ISelectionElement field);

	IDataQuery distinct();

	com.ibm.team.repository.common.query.ast.IItemTypeInputArg newItemTypeArg();

	/** Groups the answered rows by these fields. */
	void groupBy(ISelectionElement... elements);

	/** The number of matching rows. */
	ISelectionElement count();

	/** The number of different values of the field among the matching rows. */
	ISelectionElement countDistinct(ISelectionElement field);

	/** Keeps only the groups that match the predicate. */
	void having(IPredicate predicate);

	/** The data query: model, selection, filter, order and limit as given, for the stand-in query service to evaluate. */
	public static class DataQuery extends com.ibm.team.repository.common.internal.queryast.AstQuery implements IDataQuery {
		public final IDynamicQueryModel model;
		public final List<ISelectionElement> selection = new ArrayList<ISelectionElement>();
		public final List<ISelectionElement> grouping = new ArrayList<ISelectionElement>();
		public IPredicate having;

		public DataQuery(IDynamicQueryModel model) {
			super(model instanceof com.ibm.team.repository.common.query.ast.IItemQueryModel ? (com.ibm.team.repository.common.query.ast.IItemQueryModel) model : null);
			this.model = model;
		}

		public void select(ISelectionElement... elements) {
			selection.addAll(Arrays.asList(elements));
		}

		public ISelectionElement max(ISelectionElement field) {
			return QueryNode.make(ISelectionElement.class, "max", field); //$NON-NLS-1$
		}

		public IQuery orderByDsc(ISelectionElement element) {
			addOrder(element, true);
			return this;
		}

		public IQuery orderByAsc(ISelectionElement element) {
			addOrder(element, false);
			return this;
		}

		public IDataQuery distinct() {
			distinct = true;
			return this;
		}

		public void groupBy(ISelectionElement... elements) {
			grouping.addAll(Arrays.asList(elements));
		}

		public void having(IPredicate predicate) {
			having = having == null ? predicate : having._and(predicate);
		}

		public ISelectionElement count() {
			return QueryNode.make(ISelectionElement.class, "count"); //$NON-NLS-1$
		}

		public ISelectionElement countDistinct(ISelectionElement field) {
			return QueryNode.make(ISelectionElement.class, "countDistinct", field); //$NON-NLS-1$
		}
	}
}
