// Stand-in for the host platform's WorkItemQueries: the work item service's stored queries, run against the stand-in store (item states, change events by time, category and namespace, work items with pending approvals due, the modification times of an item type's items, the latest one).
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.internal.AuditableCommon;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.sql.Timestamp;
import java.util.List;

public abstract class WorkItemQueries {

	/** The stored categories (as handles) with that name, in the order they were first saved. */
	public static QueryIterator<ICategoryHandle> categoryByName(IAuditableCommon arg0, final String arg1) {
		final java.util.Iterator<Object> categories = ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(arg0.getService(com.ibm.team.repository.service.IRepositoryItemService.class)))
				.select(item -> item instanceof com.ibm.team.workitem.common.model.ICategory && arg1.equals(((com.ibm.team.workitem.common.model.ICategory) item).getName())).iterator();
		return new QueryIterator<ICategoryHandle>() {
			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return categories.hasNext();
			}

			public ICategoryHandle next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				com.ibm.team.workitem.common.model.ICategory category = (com.ibm.team.workitem.common.model.ICategory) categories.next();
				return (ICategoryHandle) category.getItemType().createItemHandle(category.getItemId(), null);
			}
		};
	}

	/** The item's current state (as a handle) where the item is stored; nothing otherwise. */
	public static QueryIterator<IAuditableHandle> exists(IAuditableCommon arg0, IAuditableHandle arg1) {
		return iterator(current(arg0, arg1));
	}

	/** The item's current state (as a handle) where it is not the state that the handle names; nothing otherwise. */
	public static QueryIterator<IAuditableHandle> newer(IAuditableCommon arg0, IAuditableHandle arg1) {
		IAuditableHandle current = current(arg0, arg1);
		return iterator(current != null && !current.getStateId().equals(arg1.getStateId()) ? current : null);
	}

	private static IAuditableHandle current(IAuditableCommon common, IAuditableHandle handle) {
		com.ibm.team.repository.common.IItem[] items = common.getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItems(new com.ibm.team.repository.common.IItemHandle[] { handle }, null);
		return items.length == 0 || items[0] == null ? null : (IAuditableHandle) handle.getItemType().createItemHandle(items[0].getItemId(), items[0].getStateId());
	}

	private static <T> QueryIterator<T> iterator(final T single) {
		return new QueryIterator<T>() {
			private T fNext = single;

			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return fNext != null;
			}

			public T next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				T next = fNext;
				fNext = null;
				return next;
			}
		};
	}

	/** The distinct values of the tags attribute in the stored work items of its project area, each as a separated string ("|a|b|"). */
	public static QueryIterator<String> distinctWorkItemTags(IAuditableCommon arg0, final IAttribute arg1) {
		final java.util.Iterator<String> tags = ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(arg0.getService(com.ibm.team.repository.service.IRepositoryItemService.class)))
				.select(item -> item instanceof com.ibm.team.workitem.common.model.IWorkItem && arg1.getProjectArea().sameItemId(((com.ibm.team.workitem.common.model.IWorkItem) item).getProjectArea())).stream()
				.map(item -> ((com.ibm.team.workitem.common.model.IWorkItem) item).getValue(arg1)).filter(java.util.Collection.class::isInstance)
				.map(value -> new SeparatedStringList((java.util.Collection<String>) value).getSeparatedString()).filter(value -> value.length() > 0).distinct().iterator();
		return new QueryIterator<String>() {
			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return tags.hasNext();
			}

			public String next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return tags.next();
			}
		};
	}

	/** The work items of a category: the category is the query's one parameter. */
	public static IItemQuery workItemsByCategory() {
		com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel model = com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		query.filter(model.category()._eq(query.newItemHandleArg()));
		return query;
	}

	/** The modification times of the stored items of this type, newest first. */
	public static QueryIterator<java.sql.Timestamp> lastModified(IAuditableCommon auditableCommon, com.ibm.team.repository.common.IItemType itemType) throws com.ibm.team.repository.common.TeamRepositoryException {
		com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel model = itemType.getQueryModel();
		com.ibm.team.repository.common.query.IDataQuery query = com.ibm.team.repository.common.query.IDataQuery.FACTORY.newInstance(model);
		query.select(model.getField("modified")); //$NON-NLS-1$
		com.ibm.team.repository.common.query.IDataQueryPage rows = auditableCommon.queryData(query, new Object[0], 0, null);
		final List<java.sql.Timestamp> times = new java.util.ArrayList<java.sql.Timestamp>();
		for (int i = 0; i < rows.getResultSize(); i++)
			if (rows.getRow(i).getTimestamp(0) != null)
				times.add(rows.getRow(i).getTimestamp(0));
		times.sort(java.util.Collections.reverseOrder());
		return new QueryIterator<java.sql.Timestamp>() {
			private int fNext;

			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return fNext < times.size();
			}

			public java.sql.Timestamp next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return times.get(fNext++);
			}
		};
	}
	/**
	 * This stub gives null rather than an iterator, so a caller that calls hasNext on the result
	 * fails; the platform's method returns the matching categories.
	 */
	public static com.ibm.team.workitem.common.QueryIterator<com.ibm.team.workitem.common.model.ICategoryHandle> categoryByIdentifier(com.ibm.team.workitem.common.IAuditableCommon arg0, Object arg1, com.ibm.team.workitem.common.model.CategoryId arg2) { return null; }

	/** Every item of the type, as handles. */
	public static <T extends com.ibm.team.repository.common.IItemHandle> QueryIterator<T> all(com.ibm.team.workitem.common.IAuditableCommon arg0, IItemType arg1) {
		return arg0.getItemQueryIterator(IItemQuery.FACTORY.newInstance(arg1.getQueryModel()), new Object[0], null, null);
	}

	/** The work items with open approvals due before the time; the stand-in store answers none. */
	/** The work items that have a pending approval due before the time. */
	public static QueryIterator<com.ibm.team.workitem.common.model.IWorkItemHandle> workitemsContainingOpenApprovalsWithDueDatesEarlierThan(IAuditableCommon auditableCommon, java.sql.Timestamp time) {
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel.ROOT);
		List<com.ibm.team.workitem.common.model.IWorkItemHandle> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IWorkItemHandle>();
		try {
			List<com.ibm.team.workitem.common.model.IWorkItemHandle> handles = auditableCommon.<com.ibm.team.workitem.common.model.IWorkItemHandle> getItemQueryIterator(query, new Object[0], null, null).toList(null);
			com.ibm.team.repository.common.IItem[] items = auditableCommon.getService(com.ibm.team.repository.service.IRepositoryItemService.class).fetchItems(handles.toArray(new com.ibm.team.repository.common.IItemHandle[handles.size()]), null);
			for (com.ibm.team.repository.common.IItem item : items) {
				if (item == null)
					continue;
				for (com.ibm.team.workitem.common.model.IApprovalDescriptor descriptor : ((com.ibm.team.workitem.common.model.IWorkItem) item).getApprovals().getDescriptors()) {
					if (com.ibm.team.workitem.common.model.WorkItemApprovals.PENDING_STATE.getIdentifier().equals(descriptor.getCumulativeStateIdentifier()) && descriptor.getDueDate() != null && descriptor.getDueDate().before(time)) {
						result.add((com.ibm.team.workitem.common.model.IWorkItemHandle) item.getItemType().createItemHandle(item.getItemId(), null));
						break;
					}
				}
			}
		} catch (com.ibm.team.repository.common.TeamRepositoryException e) {
			throw new IllegalStateException(e);
		}
		final java.util.Iterator<com.ibm.team.workitem.common.model.IWorkItemHandle> iterator = result.iterator();
		return new QueryIterator<com.ibm.team.workitem.common.model.IWorkItemHandle>() {
			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return iterator.hasNext();
			}

			public com.ibm.team.workitem.common.model.IWorkItemHandle next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return iterator.next();
			}
		};
	}

	/**
	 * The change events of items of the type saved (modified(), which the store stamps) after the one time
	 * and before the other, oldest first: the mail notifier starts its next range after the last event's
	 * modified(), while the event time may be set later than the save (IChangeEventModifiedTimeService).
	 * Those saved in the millisecond of the end are left to the next range, as more may be saved in it.
	 */
	public static QueryIterator<com.ibm.team.repository.common.IChangeEventHandle> changeEventsByTimeRangeExclusiveAndType(IAuditableCommon auditableCommon, java.sql.Timestamp from, java.sql.Timestamp to, IItemType itemType) {
		com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel model = com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.modified()._gt(from)._and(model.modified()._lt(to))._and(model.item()._isTypeOf(itemType)));
		query.orderByAsc(model.modified());
		return auditableCommon.getItemQueryIterator(query, new Object[0], null, null);
	}

	/** The change events of the category and owner namespace, oldest first. */
	public static QueryIterator<com.ibm.team.repository.common.IChangeEventHandle> allChangeEventsByCategoryName(IAuditableCommon auditableCommon, String category, String namespace) {
		com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel model = com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.eventCategory()._eq(category)._and(model.ownerNamespace()._eq(namespace)));
		query.orderByAsc(model.eventTime());
		return auditableCommon.getItemQueryIterator(query, new Object[0], null, null);
	}

	/** A query of the latest modification time of the items of the type. */
	public static com.ibm.team.repository.common.query.IDataQuery createLastModifiedQuery(IAuditableCommon auditableCommon, IItemType itemType) {
		com.ibm.team.repository.common.query.ast.IDynamicItemQueryModel model = itemType.getQueryModel();
		com.ibm.team.repository.common.query.IDataQuery query = com.ibm.team.repository.common.query.IDataQuery.FACTORY.newInstance(model);
		query.select(query.max(model.getField("modified"))); //$NON-NLS-1$
		return query;
	}

	/**
	 * This stub gives null rather than an iterator, so a caller that iterates the result fails;
	 * the platform's method returns the attachments found at the path.
	 */
	public static QueryIterator<IProcessAttachmentHandle> processAttachmentByPath(IAuditableCommon arg0, UUID arg1, String arg2) {
		return null;
	}

	/** The categories of the project area (as handles), in the order they were first saved. */
	public static QueryIterator<ICategoryHandle> categoryByProjectArea(IAuditableCommon arg0, IProjectArea arg1) throws com.ibm.team.repository.common.TeamRepositoryException {
		final java.util.Iterator<com.ibm.team.workitem.common.model.ICategory> categories = arg0.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class).findCategories(arg1, com.ibm.team.workitem.common.model.ICategory.SMALL_PROFILE, null).iterator();
		return new QueryIterator<ICategoryHandle>() {
			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return categories.hasNext();
			}

			public ICategoryHandle next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				com.ibm.team.workitem.common.model.ICategory category = categories.next();
				return (ICategoryHandle) category.getItemType().createItemHandle(category.getItemId(), null);
			}
		};
	}

	/** The change events that the contributor made, saved since the time (all where null), of none of the categories; newest first, at most the count (all where 0). */
	public static ItemQueryIterator<IChangeEventHandle> allChangeEventsModifiedByUser(IAuditableCommon arg0, IContributorHandle arg1, List<String> arg2, Timestamp arg3, int arg4) {
		return changeEvents(arg0, com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT.modifiedBy(), arg1, arg2, arg3, arg4);
	}

	/** The change events of the team area, saved since the time (all where null), of none of the categories; newest first, at most the count (all where 0). */
	public static ItemQueryIterator<IChangeEventHandle> changeEventsByTeamArea(IAuditableCommon arg0, ITeamArea arg1, Timestamp arg2, List<String> arg3, int arg4) {
		return changeEvents(arg0, com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT.eventProcessArea(), arg1, arg3, arg2, arg4);
	}

	/** The change events whose field holds the item, saved since the time, of none of the excluded categories; newest first. */
	private static ItemQueryIterator<IChangeEventHandle> changeEvents(IAuditableCommon auditableCommon, com.ibm.team.repository.common.query.ast.IField field, Object item, List<String> excluded, Timestamp since, int maxResults) {
		com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel model = com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		List<Object> params = new java.util.ArrayList<Object>();
		com.ibm.team.repository.common.query.ast.IPredicate predicate = field._eq(query.newItemHandleArg());
		params.add(item);
		if (since != null) {
			predicate = predicate._and(model.modified()._gtOrEq(query.newDateTimeArg()));
			params.add(since);
		}
		for (String category : excluded) {
			predicate = predicate._and(model.eventCategory()._notEq(query.newStringArg()));
			params.add(category);
		}
		query.filter(predicate);
		query.orderByDsc(model.eventTime());
		return new ItemQueryIterator<IChangeEventHandle>(auditableCommon, query, params.toArray(), maxResults, null);
	}

	/** The project areas with that name. */
	public static ItemQueryIterator<IProjectAreaHandle> projectAreaByName(IAuditableCommon arg0, String arg1) {
		com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel model = com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.name()._eq(query.newStringArg()));
		return new ItemQueryIterator<IProjectAreaHandle>(arg0, query, new Object[] { arg1 }, 0, null);
	}

	/** The team areas of the project area that have the contributor as a member. */
	public static ItemQueryIterator<ITeamAreaHandle> teamAreasByContributorAndProjectArea(IAuditableCommon arg0, IContributorHandle arg1, IProjectAreaHandle arg2) {
		com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel.TeamAreaQueryModel model = com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.projectArea()._eq(query.newItemHandleArg())._and(model.members()._contains(query.newItemHandleArg())));
		return new ItemQueryIterator<ITeamAreaHandle>(arg0, query, new Object[] { arg2, arg1 }, 0, null);
	}

	/**
	 * This stub gives null rather than an iterator, so a caller that iterates the result fails;
	 * the platform's method returns the work items saved in the range.
	 */
	public static QueryIterator<IWorkItemHandle> workItemsCreatedOrModifiedDuring(IAuditableCommon arg0, Timestamp arg1, Timestamp arg2) {
		return null;
	}

	/** The work item with that id (at most one). */
	public static ItemQueryIterator<IWorkItemHandle> workItemById(IAuditableCommon arg0, int arg1) {
		com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel model = com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.id()._eq(Integer.valueOf(arg1)));
		return new ItemQueryIterator<IWorkItemHandle>(arg0, query, new Object[0], 1, null);
	}

	/** The stored queries (as handles) of the project area with that id, in the order they were first saved. */
	public static QueryIterator<com.ibm.team.workitem.common.query.IQueryDescriptorHandle> queryDescriptorById(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, String id) {
		return queryDescriptorsById(auditableCommon, projectArea, new String[] { id });
	}

	/** The stored queries (as handles) of the project area with one of those ids, in the order they were first saved. */
	public static QueryIterator<com.ibm.team.workitem.common.query.IQueryDescriptorHandle> queryDescriptorsById(IAuditableCommon auditableCommon, final IProjectAreaHandle projectArea, String[] ids) {
		final java.util.Set<String> wanted = new java.util.HashSet<String>(java.util.Arrays.asList(ids));
		final java.util.Iterator<Object> queries = ((com.ibm.team.repository.service.host.ItemStore) com.ibm.team.repository.service.host.PlatformProxy.unwrap(auditableCommon.getService(com.ibm.team.repository.service.IRepositoryItemService.class)))
				.select(item -> item instanceof com.ibm.team.workitem.common.query.IQueryDescriptor && wanted.contains(((com.ibm.team.workitem.common.query.IQueryDescriptor) item).getId())
						&& projectArea.sameItemId(((com.ibm.team.workitem.common.query.IQueryDescriptor) item).getProjectArea())).iterator();
		return new QueryIterator<com.ibm.team.workitem.common.query.IQueryDescriptorHandle>() {
			public boolean hasNext(org.eclipse.core.runtime.IProgressMonitor monitor) {
				return queries.hasNext();
			}

			public com.ibm.team.workitem.common.query.IQueryDescriptorHandle next(org.eclipse.core.runtime.IProgressMonitor monitor) {
				com.ibm.team.workitem.common.query.IQueryDescriptor query = (com.ibm.team.workitem.common.query.IQueryDescriptor) queries.next();
				return (com.ibm.team.workitem.common.query.IQueryDescriptorHandle) query.getItemType().createItemHandle(query.getItemId(), null);
			}
		};
	}
}
