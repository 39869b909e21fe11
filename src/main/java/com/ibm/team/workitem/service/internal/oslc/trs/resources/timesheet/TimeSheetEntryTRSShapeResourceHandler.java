/*
 * Registers the time sheet entry shape under the "timeSheetEntry" type key, and getResource builds
 * its shape resource from the request context and the process and work item services fetched
 * through the service framework.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceShapeHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

public class TimeSheetEntryTRSShapeResourceHandler extends AbstractService
		implements IResourceShapeHandler {

	public IResource getResource(ResourceContext context) {
		return new TimeSheetEntryTRSShapeResource(context,
				getService(IProcessServerService.class),
				getService(IWorkItemServer.class));
	}

	public IResource getResourceFor(String projectAreaUuid, Object impact) {
		// Looking up a resource by project area and impact always fails for this type, so callers
		// must go through getResource instead.
		throw new UnsupportedOperationException();
	}

	public String getHandledResourceType() {
		return "timeSheetEntry";
	}
}
