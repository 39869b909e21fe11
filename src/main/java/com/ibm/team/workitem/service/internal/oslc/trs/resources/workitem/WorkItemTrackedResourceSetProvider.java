/*
 * Supplies the work item parts of a tracked resource set: a paged base collection of work items,
 * the feed categories whose change events go into the change log, and one resource per change
 * event. Each getter looks up its collaborator service through getService on every call, so
 * nothing is cached between requests.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.workitem;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.Arrays;
import java.util.Collection;

public class WorkItemTrackedResourceSetProvider extends AbstractService implements ITrackedResourceSetProvider {

	@Override
	public IPagedResource getBase(ResourceContext context, RequestParameters params) {
		// A new collection is built on every call from the caller's context and parameters, and it
		// pages itself through the query and repository item services.
		return new WorkItemsBaseCollection(context, params, getAuditableServer(), getQueryServer(),
											getContributorService(), getQueryService(), getRepositoryItemService());
	}

	@Override
	public Collection<String> getChangeCategories() {
		// WorkItemChangeEventResource validates these categories. The change and approval
		// categories and the link-type mapping category need a work item handle whose existence
		// matches the absence of the deletion extension. The delete category needs no handle and a
		// non-empty deletion location extension.
		return Arrays.asList("com.ibm.team.feeds.workItemChange",
							 "com.ibm.team.feeds.approvalChange",
							 "com.ibm.team.feeds.workItemDelete",
							 "com.ibm.team.feeds.workItemLinkTypeMappingChanged");
	}

	/**
	 * The request repository URL is passed on so that a deleted work item can be turned into an
	 * absolute location.
	 */
	@Override
	public IResource getChangeResource(IChangeEvent change) {
		// use WorkItemChangeEventResource because it validates change events against our criteria
		// for RTC change events
		return new WorkItemChangeEventResource(change, getRequestRepositoryURL(), getRepositoryItemService(), getQueryService(), getLicenseService());
	}

	//
	// new methods
	//

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return (IQueryServer) getService(IQueryServer.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}

	private IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}

	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private ILicenseService getLicenseService() {
		return (ILicenseService) getService(ILicenseService.class);
	}

}
