/*
 * Serves the tracked resource set for time sheet entries. getBase pages through time sheet entry
 * items and drops entries whose work item cannot be found. getChangeCategories names the three
 * feed categories to follow, and getChangeResource wraps each matching change event as a
 * change-log resource. Every dependency is looked up from the service framework at call time, and
 * none is held in a field.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.query.BaseTimeSheetEntryQueryModel;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ITimeSheetEntry;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.AnnotatedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.resources.AuditablesBaseCollection;
import com.ibm.team.workitem.service.internal.oslc.resources.TimeSheetEntryResource;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TimeSheetEntryTrackedResourceSetProvider extends
		AbstractService implements ITrackedResourceSetProvider {

	public IPagedResource getBase(ResourceContext baseContext,
			RequestParameters parameters) {
		// The anonymous subclass keeps the inherited paging and querying and only post-filters
		// each page of children.
		return new AuditablesBaseCollection<ICategory>(baseContext,
				ITimeSheetEntry.ITEM_TYPE, "timeSheetEntry", parameters,
				getAuditableServer(), getQueryServer(), getContributorService(),
				getQueryService(), getRepositoryItemService(),
				BaseTimeSheetEntryQueryModel.TimeSheetEntryQueryModel.ROOT,
				BaseTimeSheetEntryQueryModel.TimeSheetEntryQueryModel.ROOT) {
			@Override
			public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
				// The superclass runs the query for this page, so filtering happens after paging
				// rather than in the query.
				ICollectionResult result =  super.getChildResources(parameters);
				List<AnnotatedResult> annotatedResults = result.getResources();
				List<AnnotatedResult> filteredAnnotatedResults = new ArrayList<AnnotatedResult>();
				for(AnnotatedResult annotatedResult : annotatedResults) {
					IResource resource = annotatedResult.getResource();
					if (resource instanceof TimeSheetEntryResource) {
						TimeSheetEntryResource timeSheetEntryResource = (TimeSheetEntryResource) resource;
						// An entry is marked for removal when its work item cannot be resolved.
						// Results that are not TimeSheetEntryResource are never marked and so pass
						// through unchanged.
						if (timeSheetEntryResource.findWorkItemResource() == null) {
							filteredAnnotatedResults.add(annotatedResult);
						}
					}
				}
				// Removal edits the list held by result in place, which is why result itself is
				// returned. A page may therefore come back short: a page of 3 with one orphaned
				// entry returns 2.
				annotatedResults.removeAll(filteredAnnotatedResults);
				return result;
			}
		};
	}

	public Collection<String> getChangeCategories() {
		// The three categories cover change, create and delete events. The list from Arrays.asList
		// is fixed-size, so callers cannot add or remove categories.
		return Arrays.asList(new String[] {
				"com.ibm.team.workitem.feed.timeSheetEntryChange",
				"com.ibm.team.workitem.feed.timeSheetEntryCreate",
				"com.ibm.team.workitem.feed.timeSheetEntryDelete" });
	}

	public IResource getChangeResource(IChangeEvent change) {
		// Each event gets the repository URL of the current request, so the links it builds depend
		// on the request being served.
		return new TimeSheetEntryChangeEventResource(change,
				getRequestRepositoryURL(), getRepositoryItemService(),
				getQueryService(), getLicenseService());
	}

	/**
	 * Each accessor asks the framework anew on every call.
	 */
	private IAuditableServer getAuditableServer() {
		return getService(IAuditableServer.class);
	}
	
	private IQueryServer getQueryServer() {
		return getService(IQueryServer.class);
	}
	
	private IContributorService getContributorService() {
		return getService(IContributorService.class);
	}
	
	private IQueryService getQueryService() {
		return getService(IQueryService.class);
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return getService(IRepositoryItemService.class);
	}
	private ILicenseService getLicenseService() {
		return getService(ILicenseService.class);
	}
}
