package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

/**
 * Wraps a query for change events and provides some methods to cut down on
 * typos with the model.
 */
public class ChangeEventQuery {

	/**
	 * One model instance is shared by every predicate built for this query.
	 */
	private BaseChangeEventQueryModel.ChangeEventQueryModel fModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
	private IItemQuery fItemQuery = (IItemQuery) IItemQuery.FACTORY
			.newInstance(fModel);

	public ChangeEventQuery(int maxResults) {
		// Newest events come first and duplicates are removed.
		fItemQuery.orderByDsc(fModel.eventTime()).distinct();
		// Zero or a negative value means no result limit.
		if (maxResults > 0) {
			fItemQuery.setResultLimit(maxResults);
		}
	}

	public IItemQuery getItemQuery() {
		return fItemQuery;
	}

	/**
	 * Sets a predicate, or does nothing if the provided predicate is
	 * ChangeEventPredicate.NULL.
	 * 
	 * @param builder
	 */
	public void setPredicate(ChangeEventPredicate builder) {
		// Only a non-null predicate is applied; NULL leaves the query unfiltered.
		if (builder.getPredicate() != null) {
			fItemQuery.filter(builder.getPredicate());
		}
	}

	/**
	 * @return a unique model instance or the query
	 */
	public BaseChangeEventQueryModel.ChangeEventQueryModel getModel() {
		return fModel;
	}

	/**
	 * Each call creates a new argument slot; the params of the predicate must supply values in the
	 * same order.
	 */
	public IDateTimeInputArg newDateTimeArg() {
		return fItemQuery.newDateTimeArg();
	}

	public IItemHandleInputArg newItemHandleArg() {
		return fItemQuery.newItemHandleArg();
	}

	public IStringInputArg newStringArg() {
		return fItemQuery.newStringArg();
	}

}
