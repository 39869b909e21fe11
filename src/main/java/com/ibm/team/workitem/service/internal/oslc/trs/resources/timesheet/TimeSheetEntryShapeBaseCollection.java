/*
 * Builds the base set for the tracked resource set of time sheet entry shapes, one shape per
 * project area. getBaseItems queries all project areas, turns each into a BaseItem holding the
 * area's UUID, and sorts the items by that id. createResolvedResult later turns a project id into
 * the TimeSheetEntryTRSShapeResource for that area. It wraps the resource in a result with a fixed
 * score, using the process server and work item server kept from the constructor. getCacheUniqueId
 * supplies the superclass with a key for this collection.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.AbstractProcessBaseCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TimeSheetEntryShapeBaseCollection extends
		AbstractProcessBaseCollection {

	private IWorkItemServer fWorkItemServer;

	public TimeSheetEntryShapeBaseCollection(ResourceContext context,
			RequestParameters params, IAuditableServer auditableServer,
			IRepositoryItemService repositoryService,
			IProcessServerService processServerService,
			IDistributedOperationService distOperService, IWorkItemServer workItemServer) {
		super(context, params, auditableServer, repositoryService,
				processServerService, distOperService);
		fWorkItemServer = workItemServer;
	}

	/**
	 * Adapts a single shape resource to IResolvedResult; it carries no relevance ranking, so the
	 * score stays at 0.0.
	 */
	private class ResolutionResourceResolvedResult implements
			IResolvedResult<IResource> {

		private final TimeSheetEntryTRSShapeResource fTimeSheetEntryTRSShapeResource;

		public ResolutionResourceResolvedResult(
				TimeSheetEntryTRSShapeResource timeSheetEntryTRSShapeResource) {
			fTimeSheetEntryTRSShapeResource = timeSheetEntryTRSShapeResource;
		}

		public TimeSheetEntryTRSShapeResource getItem() {
			return fTimeSheetEntryTRSShapeResource;
		}

		public double getScore() {
			return 0.0d;
		}

	}

	/**
	 * The id argument is not used; projectId alone selects the shape.
	 */
	@Override
	protected IResolvedResult<IResource> createResolvedResult(String projectId,
			String id) throws TeamRepositoryException { // Only one shape
														// resource for one
														// project area
		return new ResolutionResourceResolvedResult(
				TimeSheetEntryTRSShapeResource.createTimeSheetEntryTRSShapeResource(
						projectId, fProcessServerService, fWorkItemServer));
	}

	@Override
	protected String getCacheUniqueId() {
		// The fully qualified class name is the same for every instance, so all instances share
		// one cache key.
		return TimeSheetEntryShapeBaseCollection.class.getName();
	}

	protected ArrayList<BaseItem> getBaseItems(
			RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {

		ArrayList<BaseItem> timeSheetEntryShapeBases = new ArrayList<BaseItem>();
		BaseProjectAreaQueryModel.ProjectAreaQueryModel rootModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// The query on the project area root model has no filter, so every project area the
		// auditable server returns becomes a base item.
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(rootModel);
		List projectAreas = getAuditableServer().getItemQueryIterator(query, null, null, null).toList(null);

		for (Iterator iter = projectAreas.iterator(); iter.hasNext();) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) iter.next();
			// Only the project area UUID is recorded; the second BaseItem argument is left null.
			BaseItem base = new BaseItem(projectAreaHandle.getItemId()
					.getUuidValue(), null);
			timeSheetEntryShapeBases.add(base);
		}
		// sort the base items by project area identifier.
		Collections.sort(timeSheetEntryShapeBases,
				new Comparator<BaseItem>() {
					@Override
					public int compare(BaseItem timeSheetEntryShape1,
							BaseItem timeSheetEntryShape2) {
						String identifier1 = timeSheetEntryShape1.getProjectAreaId();
						String identifier2 = timeSheetEntryShape2.getProjectAreaId();

						// String.compareTo orders by UTF-16 code units, so the order is the same
						// on every request; for example "_Ab" sorts before "_ab" because 'A' (65)
						// is less than 'a' (97).
						return identifier1.compareTo(identifier2);
					}
				});

		return timeSheetEntryShapeBases;
	}

}
