/*
 * Wires enumeration tracking into the tracked resource set service. getBase builds an
 * EnumerationBaseCollection for the base listing, and getChangeCategories names the three feed
 * categories whose events belong to this set. getChangeResource wraps each such event in an
 * EnumerationChangeEventResource. The private getters look up each required service through
 * getService on every call, and none of them is kept in a field.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.Arrays;
import java.util.Collection;

public class EnumerationTrackedResourceSetProvider extends AbstractService implements ITrackedResourceSetProvider {

	public EnumerationTrackedResourceSetProvider() {
		super();
	}

	@Override
	public IPagedResource getBase(ResourceContext baseContext, RequestParameters parameters) {

		// A new collection is built on each call from the given context and request parameters, so
		// options such as _dbOnly take effect per request.
		return new EnumerationBaseCollection (
				baseContext, parameters, getAuditableServer(), getEnumerationService(), 
				getRepositoryItemService(), getProcessServerService(), getDistributedOperationService());
	}

	@Override
	public Collection<String> getChangeCategories() {
		// These must stay in step with the categories accepted by
		// EnumerationChangeEventResource.isValidChangeEvent; an event of any other category is
		// answered there with BadRequestException.
		return Arrays.asList("com.ibm.team.feeds.workItem.enumerationChange", //$NON-NLS-1$
				"com.ibm.team.feeds.workItem.enumerationCreate", //$NON-NLS-1$
				"com.ibm.team.feeds.workItem.enumerationDelete"); //$NON-NLS-1$
	}

	@Override
	public IResource getChangeResource(IChangeEvent change) {
		// The request repository URL passed here becomes the base of the changed-resource links
		// built by the event resource.
		return new EnumerationChangeEventResource(change, getRequestRepositoryURL(), 
				getRepositoryItemService(), getQueryService(), getLicenseService());
	}


	private IAuditableServer getAuditableServer() {
		return getService(IAuditableServer.class);
	}

	private IEnumerationService getEnumerationService() {
		return getService(IEnumerationService.class);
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

	private IProcessServerService getProcessServerService() {
		return getService(IProcessServerService.class);
	}

	private IDistributedOperationService getDistributedOperationService() {
		return getService(IDistributedOperationService.class);
	}
}
