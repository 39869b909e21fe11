// Stand-in for the host platform's ASTExpression: a work item expression already turned into a repository query, with its parameters, text scores and read contexts.
package com.ibm.team.workitem.common.internal.expression;

import java.util.List;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.workitem.common.expression.Expression;

public class ASTExpression extends Expression {

	private final IQuery fQuery;
	private final List<Object> fParameters;
	private final boolean fDataQuery;
	private final Scores fScores;
	private final UUID[] fContextIds;

	public ASTExpression(IQuery query, List<Object> parameters, boolean dataQuery, Scores scores, UUID[] contextIds) {
		fQuery = query;
		fParameters = parameters;
		fDataQuery = dataQuery;
		fScores = scores == null ? new Scores() : scores;
		fContextIds = contextIds;
	}

	/** An item query with no text scores. */
	public ASTExpression(IQuery query, List<Object> parameters, UUID[] contextIds) {
		this(query, parameters, false, null, contextIds);
	}

	public IQuery getQuery() {
		return fQuery;
	}

	public List<Object> getParameters() {
		return fParameters;
	}

	public boolean isDataQuery() {
		return fDataQuery;
	}

	public Scores getScores() {
		return fScores;
	}

	public UUID[] getContextIds() {
		return fContextIds;
	}

	/** The statement that counts the distinct items of this query (a data query of the same filter and parameters). */
	public ASTExpression createCountStatement() {
		com.ibm.team.repository.common.query.IDataQuery.DataQuery count;
		if (fQuery instanceof com.ibm.team.repository.common.query.IItemQuery.ItemQuery) {
			com.ibm.team.repository.common.query.IItemQuery.ItemQuery query = (com.ibm.team.repository.common.query.IItemQuery.ItemQuery) fQuery;
			count = new com.ibm.team.repository.common.query.IDataQuery.DataQuery(query.model);
			if (query.filter != null)
				count.filter(query.filter);
		} else {
			com.ibm.team.repository.common.query.IDataQuery.DataQuery query = (com.ibm.team.repository.common.query.IDataQuery.DataQuery) fQuery;
			count = new com.ibm.team.repository.common.query.IDataQuery.DataQuery(query.model);
			if (query.filter != null)
				count.filter(query.filter);
		}
		count.select(count.count());
		return new ASTExpression(count, fParameters, true, fScores, fContextIds);
	}
}
