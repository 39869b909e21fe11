/*
 * Extends the work item server with a lookup of the project configuration for a given project area
 * handle.
 */
package com.ibm.team.workitem.service.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.IProjectConfiguration;
import com.ibm.team.workitem.service.IWorkItemServer;

public interface IInternalWorkItemServer extends IWorkItemServer {

    public IProjectConfiguration getProjectConfiguration(IProjectAreaHandle projectArea);

}
