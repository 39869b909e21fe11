// Stand-in for the host platform's QueryCommon: the query API shared by client and server, handing on to the work item query service (IQueryRepositoryService) of its service context.
package com.ibm.team.workitem.common.internal.query;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.internal.ICommonServiceContext;
import com.ibm.team.workitem.common.internal.IQueryRepositoryService;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.internal.search.TextSearch;

public abstract class QueryCommon implements IQueryCommon, com.ibm.team.workitem.common.internal.IInternalQueryCommon {

	private final ICommonServiceContext fServiceContext;

	protected QueryCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	public IQueryRepositoryService getQueryRepositoryService() {
		return fServiceContext.getService(IQueryRepositoryService.class);
	}

	public IAuditableCommon getAuditableCommon() {
		return fServiceContext.getService(IAuditableCommon.class);
	}

	/**
	 * The results of an earlier run that the token names (its pages kept by the query service), read
	 * through the work item query service (fetchMore) when they are first asked for; a token whose
	 * results were dropped gives a QueryExpiredException then.
	 */
	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedTokenResults(final UUID token, ItemProfile<T> profile) {
		return new IQueryResult<IResolvedResult<T>>() {
			private ListResult<IResolvedResult<T>> fResult;
			private int fStart;
			private int fPageSize;
			private int fLimit = Integer.MAX_VALUE;

			private ListResult<IResolvedResult<T>> result() throws TeamRepositoryException {
				if (fResult == null) {
					fResult = new ListResult<IResolvedResult<T>>(QueryCommon.this.<T> resolve(getQueryRepositoryService().fetchMore(token, 0, Integer.MAX_VALUE)), token);
					fResult.setStartIndex(fStart);
					fResult.setPageSize(fPageSize);
					fResult.setLimit(fLimit);
				}
				return fResult;
			}

			public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
				return result().hasNext(monitor);
			}

			public IResolvedResult<T> next(IProgressMonitor monitor) throws TeamRepositoryException {
				return result().next(monitor);
			}

			public List<IResolvedResult<T>> nextPage(IProgressMonitor monitor) throws TeamRepositoryException {
				return result().nextPage(monitor);
			}

			public void setPageSize(int pageSize) {
				fPageSize = pageSize;
			}

			public void setStartIndex(int startIndex) {
				fStart = startIndex;
			}

			public void setLimit(int limit) {
				fLimit = limit;
			}

			public int getStartIndex() {
				return fStart;
			}

			public UUID getToken(IProgressMonitor monitor) {
				return token;
			}

			public com.ibm.team.workitem.common.query.ResultSize getResultSize(IProgressMonitor monitor) throws TeamRepositoryException {
				return result().getResultSize(monitor);
			}
		};
	}

	/**
	 * Runs the statement as a work item query of the project area through the work item query service
	 * (IQueryRepositoryService), and answers the items of its results, fetched from the item service.
	 */
	@SuppressWarnings("unchecked")
	public <T extends IAuditable> IQueryResult<IResolvedResult<T>> getResolvedExpressionResults(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.expression.Statement statement, ItemProfile<T> profile) throws TeamRepositoryException {
		IQueryDescriptor query = createQuery(projectArea, "com.ibm.team.workitem.workItemType", "", statement); //$NON-NLS-1$ //$NON-NLS-2$
		com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage page = getQueryRepositoryService().fetchQueryResults(query, 0, Integer.MAX_VALUE, 0);
		return new ListResult<IResolvedResult<T>>(this.<T> resolve(page), page.getToken());
	}

	/** The items of the page's results, fetched from the item service, each with its score; null in the place of an item deleted since the query ran. */
	@SuppressWarnings("unchecked")
	private <T extends IAuditable> List<IResolvedResult<T>> resolve(com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage page) throws TeamRepositoryException {
		com.ibm.team.repository.service.IRepositoryItemService items = fServiceContext.getService(com.ibm.team.repository.service.IRepositoryItemService.class);
		final List<IResolvedResult<T>> results = new java.util.ArrayList<IResolvedResult<T>>();
		for (com.ibm.team.workitem.common.internal.query.rcp.dto.Result result : page.getResults()) {
			final T item;
			try {
				item = (T) items.fetchItem(result.getItem(), null);
			} catch (com.ibm.team.repository.common.ItemNotFoundException e) {
				results.add(null);
				continue;
			}
			final double score = result.getScore();
			results.add(new IResolvedResult<T>() {
				public T getItem() {
					return item;
				}

				public double getScore() {
					return score;
				}
			});
		}
		return results;
	}

	/** A query result over a list: paged from a start index and cut at a limit. */
	private static class ListResult<R> implements IQueryResult<R> {
		private final List<R> fResults;
		private int fStart;
		private int fNext = -1;
		private int fLimit = Integer.MAX_VALUE;

		ListResult(List<R> results) {
			this(results, UUID.generate());
		}

		ListResult(List<R> results, UUID token) {
			fResults = results;
			fToken = token;
		}

		private int end() {
			return (int) Math.min(fResults.size(), (long) fStart + fLimit);
		}

		public boolean hasNext(IProgressMonitor monitor) {
			if (fNext < 0)
				fNext = fStart;
			while (fNext < end() && fResults.get(fNext) == null) // a result whose item was deleted since the query ran: left out, the others keep their places
				fNext++;
			return fNext < end();
		}

		public R next(IProgressMonitor monitor) {
			if (!hasNext(monitor))
				throw new java.util.NoSuchElementException();
			return fResults.get(fNext++);
		}

		private int fPageSize = Integer.MAX_VALUE;

		public void setPageSize(int pageSize) {
			fPageSize = pageSize > 0 ? pageSize : Integer.MAX_VALUE;
		}

		/** The next results, at most a page size of them. */
		public List<R> nextPage(IProgressMonitor monitor) {
			List<R> page = new java.util.ArrayList<R>();
			while (page.size() < fPageSize && hasNext(monitor))
				page.add(next(monitor));
			return page;
		}

		public void setStartIndex(int startIndex) {
			fStart = startIndex;
			fNext = -1;
		}

		/** The token of the result: the token of the query service's result it was read from, else one per result. */
		public UUID getToken(IProgressMonitor monitor) {
			return fToken;
		}

		private final UUID fToken;

		public com.ibm.team.workitem.common.query.ResultSize getResultSize(IProgressMonitor monitor) {
			return new com.ibm.team.workitem.common.query.ResultSize(fLimit, fResults.size(), fResults.size());
		}

		/** The most results to answer; 0 (as an OSLC query without a limit writes it) sets none. */
		public void setLimit(int limit) {
			fLimit = limit == 0 ? Integer.MAX_VALUE : limit;
		}

		public int getStartIndex() {
			return fStart;
		}
	}

	/** A new query descriptor of the project area with that query type, name and expression. */
	public IQueryDescriptor createQuery(IProjectAreaHandle projectArea, String queryType, String name, Expression expression) {
		IQueryDescriptor query = (IQueryDescriptor) IQueryDescriptor.ITEM_TYPE.createItem(); // a QueryDescriptor
		query.setProjectArea(projectArea);
		query.setQueryType(queryType);
		query.setName(name);
		query.setExpression(expression);
		return query;
	}

	public List<IQueryDescriptor> findSharedQueries(IProjectAreaHandle projectArea, List<? extends IAuditableHandle> sharingTargets, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().findSharedQueries2(sharingTargets.toArray(new IAuditableHandle[sharingTargets.size()]), projectArea, queryType, null, false, profile);
	}

	/** Runs the query's expression through the work item query service; its results, each the handle of a matching item. */
	public IQueryResult<com.ibm.team.workitem.common.query.IResult> getQueryResults(IQueryDescriptor query) throws TeamRepositoryException {
		com.ibm.team.workitem.common.internal.query.rcp.dto.ResultPage page = getQueryRepositoryService().fetchQueryResults(query, 0, Integer.MAX_VALUE, 0);
		List<com.ibm.team.workitem.common.query.IResult> results = new java.util.ArrayList<com.ibm.team.workitem.common.query.IResult>();
		for (com.ibm.team.workitem.common.internal.query.rcp.dto.Result result : page.getResults()) {
			final com.ibm.team.repository.common.IItemHandle item = result.getItem();
			results.add(() -> item);
		}
		return new ListResult<com.ibm.team.workitem.common.query.IResult>(results);
	}

	/** Runs the expression as a work item query of the project area; its results, each the handle of a matching item. */
	public com.ibm.team.workitem.common.query.IQueryResult<com.ibm.team.workitem.common.query.IResult> getExpressionResults(com.ibm.team.process.common.IProjectAreaHandle arg0, com.ibm.team.workitem.common.expression.Expression arg1) {
		try {
			return getQueryResults(createQuery(arg0, "com.ibm.team.workitem.workItemType", "", arg1)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request in the form the text query service reads: for a text search, its pattern. */
	public static String serializeQueryRequest(com.ibm.team.workitem.common.internal.search.QueryRequest request) throws java.io.IOException {
		if (request instanceof TextSearch)
			return ((TextSearch) request).getPattern();
		throw new java.io.IOException("Cannot serialize " + request.getClass().getName()); //$NON-NLS-1$
	}

	/** Saves the query through the work item query service; the saved query is the one the service answers. */
	public IQueryDescriptor save(IQueryDescriptor query, IProgressMonitor monitor) throws TeamRepositoryException {
		return (IQueryDescriptor) getQueryRepositoryService().save(query).getClientItems()[0];
	}

	public void delete(com.ibm.team.workitem.common.query.IQueryDescriptorHandle query, IProgressMonitor monitor) throws TeamRepositoryException {
		getQueryRepositoryService().delete(query);
	}

	public int countQueryResults(IQueryDescriptor query, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().count(query);
	}

	public List<com.ibm.team.workitem.common.query.IGroupCount> getQueryGroupCounts(IQueryDescriptor query, String attributeIdentifier, IProgressMonitor monitor) throws TeamRepositoryException {
		return java.util.Arrays.asList(getQueryRepositoryService().fetchGroupCounts(query, attributeIdentifier));
	}

	public List<IQueryDescriptor> findPersonalQueries(IProjectAreaHandle projectArea, com.ibm.team.repository.common.IContributorHandle owner, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().findPersonalQueries2(owner, projectArea, queryType, null, false, profile);
	}

	/** The owner's internal (Quick Planner) queries of the query type in the project area. */
	public List<IQueryDescriptor> findQuickPlannerPersonalQueries(IProjectAreaHandle projectArea, com.ibm.team.repository.common.IContributorHandle owner, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().findPersonalQueries2(owner, projectArea, queryType, null, true, profile);
	}

	/** The internal (Quick Planner) queries of the query type in the project area shared with the targets. */
	public List<IQueryDescriptor> findQuickPlannerSharedQueries(IProjectAreaHandle projectArea, List<? extends IAuditableHandle> sharingTargets, String queryType, ItemProfile<IQueryDescriptor> profile, IProgressMonitor monitor) throws TeamRepositoryException {
		return getQueryRepositoryService().findSharedQueries2(sharingTargets.toArray(new IAuditableHandle[sharingTargets.size()]), projectArea, queryType, null, true, profile);
	}

	/**
	 * IInternalQueryCommon: the query editor presentation of the query type. The stand-in process
	 * configures no control presentations, so each attribute is presented by the default binding (no
	 * presentation identifier; the configuration values are those the widget factory sets).
	 */
	public com.ibm.team.workitem.common.internal.query.presentations.QueryEditorPresentation findConfiguration(IProjectAreaHandle projectArea, final com.ibm.team.workitem.common.query.IQueryType type, IProgressMonitor monitor) throws TeamRepositoryException {
		return new com.ibm.team.workitem.common.internal.query.presentations.QueryEditorPresentation() {
			@Override
			public com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor getControlPresentationDescriptor(final com.ibm.team.workitem.common.expression.IQueryableAttribute attribute) {
				return new com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor() {
					public com.ibm.team.workitem.common.expression.IQueryableAttribute getAttribute() {
						return attribute;
					}

					public String getPresentationIdentifier() {
						return null;
					}

					/** The values that the widget factory sets on the descriptor. */
					private final java.util.Map<String, String> fValues = new java.util.LinkedHashMap<String, String>();

					public java.util.Collection<String> getConfigurationKeys() {
						return fValues.keySet();
					}

					public String getConfigurationValue(String key) {
						return fValues.get(key);
					}

					public void setConfigurationValue(String key, String value) {
						fValues.put(key, value);
					}
				};
			}

			@Override
			public com.ibm.team.workitem.common.query.IQueryType getQueryType() {
				return type;
			}
		};
	}
}
