/*
 * Connects deliverables to the tracked resource set framework. It supplies the paged base listing
 * of deliverable items, the single change-event category to follow, and a
 * DeliverableChangeEventResource for each event in that category. The services it needs are looked
 * up from the service container by the private getters at the moment each resource is built.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.deliverable;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.query.BaseDeliverableQueryModel;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.resources.AuditablesBaseCollection;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.Arrays;
import java.util.Collection;

public class DeliverableTrackedResourceSetProvider extends AbstractService implements ITrackedResourceSetProvider {
	
	@Override
	public IPagedResource getBase(ResourceContext baseContext, RequestParameters parameters) {
		
		// The base listing covers items of the deliverable type under the "deliverable" resource
		// name, and passes the deliverable query model root for both model arguments.
		return new AuditablesBaseCollection<>(baseContext, IDeliverable.ITEM_TYPE, "deliverable", parameters, getAuditableServer(), getQueryServer(), getContributorService(), getQueryService(), getRepositoryItemService(), BaseDeliverableQueryModel.DeliverableQueryModel.ROOT, BaseDeliverableQueryModel.DeliverableQueryModel.ROOT);
	}

	@Override
	public Collection<String> getChangeCategories() {
		// Only events in this category are routed to getChangeResource; the sentinel category that
		// the change resource also accepts is not listed here.
		return Arrays.asList("com.ibm.team.workitem.feed.deliverableChange");
	}

	@Override
	public IResource getChangeResource(IChangeEvent change) {
		// A new resource is built per event, so the memoized deliverable lookup inside it lasts
		// only as long as that object.
		return new DeliverableChangeEventResource(change, getRequestRepositoryURL(), getRepositoryItemService(), getQueryService(), getLicenseService());
	}
	
	/**
	 * Each getter asks getService for the interface on every call and casts the result; nothing is
	 * cached in this provider.
	 */
	private IAuditableServer getAuditableServer() {
		return (IAuditableServer)getService(IAuditableServer.class);
	}
	
	private IQueryServer getQueryServer() {
		return (IQueryServer)getService(IQueryServer.class);
	}
	
	private IContributorService getContributorService() {
		return (IContributorService)getService(IContributorService.class);
	}
	
	private IQueryService getQueryService() {
		return (IQueryService)getService(IQueryService.class);
	}
	
	private IRepositoryItemService getRepositoryItemService() {
		return (IRepositoryItemService)getService(IRepositoryItemService.class);
	}
	
	private ILicenseService getLicenseService() {
		return (ILicenseService)getService(ILicenseService.class);
	}
}
