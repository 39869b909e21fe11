/*
 * Gives expression evaluation on the server the project area, work item services, permission
 * context ids and time zone it needs. All three fields are fixed at construction, and each getter
 * returns them directly or derives from them.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.icu.util.TimeZone;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.variables.IEvaluationContext;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;

public class ServerEvaluationContext implements IEvaluationContext {

	private final IProjectAreaHandle fProjectArea;

	private final UUID[] fContextIds;

	private final IWorkItemCommon fWorkItemCommon;

	public ServerEvaluationContext(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
		// The permission context ids come from QueryUtils.getContextIds for the given project
		// area.
		this(projectArea, workItemCommon, QueryUtils.getContextIds(projectArea));
	}

	public ServerEvaluationContext(IProjectAreaHandle projectArea,
			IWorkItemCommon workItemCommon, UUID[] contextIds) {
		fProjectArea = projectArea;
		fWorkItemCommon = workItemCommon;
		fContextIds = contextIds;
	}

	public IAuditableCommon getAuditableCommon() {
		return fWorkItemCommon.getAuditableCommon();
	}

	public IWorkItemCommon getWorkItemCommon() {
		return fWorkItemCommon;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	/**
	 * Returns the same array the context was built with, so callers share it with this object.
	 */
	public UUID[] getPermissionContext() {
		return fContextIds;
	}

	/**
	 * Always returns the server JVM's default ICU time zone, whatever the project area or caller.
	 */
	public TimeZone getTimeZone() {
		return TimeZone.getDefault();
	}
}
