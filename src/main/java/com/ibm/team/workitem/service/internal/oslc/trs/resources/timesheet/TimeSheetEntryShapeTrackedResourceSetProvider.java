/*
 * Registers the time sheet entry shape as a tracked resource set. It supplies the base collection,
 * the change categories to read from the change event store, and a resource for each change event.
 * Services are fetched through AbstractService.getService on each call, not cached in fields.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IPagedResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.ITrackedResourceSetProvider;

import java.util.Arrays;
import java.util.Collection;

public class TimeSheetEntryShapeTrackedResourceSetProvider extends AbstractService implements
        ITrackedResourceSetProvider {

    public IPagedResource getBase(ResourceContext baseContext, RequestParameters parameters) {
        // A new base collection is built for every request, with the services it needs passed in.
        return new TimeSheetEntryShapeBaseCollection(baseContext, parameters, getAuditableServer(),
                getRepositoryItemService(), getProcessServerService(), getDistributedOperationService(), getWorkItemServer());
    }

    public Collection<String> getChangeCategories() {
        // These must equal the categories TimeSheetEntryShapeChangeEventGenerator saves and
        // TimeSheetEntryShapeChangeEventResource accepts; an event with any other category would
        // not be mapped to a change type.
        return Arrays.asList("com.ibm.team.feeds.timeSheetEntry.shape.statesChange", "com.ibm.team.feeds.timeSheetEntry.shape.statesCreate", //$NON-NLS-1$ //$NON-NLS-2$
                "com.ibm.team.feeds.timeSheetEntry.shape.statesDelete"); //$NON-NLS-1$
    }

    public IResource getChangeResource(IChangeEvent change) {
        // Wraps one stored event together with the request's repository URL so the resource can
        // build absolute URIs.
        return new TimeSheetEntryShapeChangeEventResource(change, getRequestRepositoryURL(),
                getQueryService(), getLicenseService());
    }

    private IAuditableServer getAuditableServer() {
        return getService(IAuditableServer.class);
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

    private IWorkItemServer getWorkItemServer() {
        return getService(IWorkItemServer.class);
    }
}
