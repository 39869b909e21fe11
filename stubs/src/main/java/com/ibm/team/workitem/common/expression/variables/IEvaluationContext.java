// Stand-in for the host platform's IEvaluationContext: what a query needs to resolve its attributes and values (project area, services, permission context, time zone).
package com.ibm.team.workitem.common.expression.variables;

public interface IEvaluationContext {

	com.ibm.team.workitem.common.IAuditableCommon getAuditableCommon();

	com.ibm.team.workitem.common.IWorkItemCommon getWorkItemCommon();

	com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	com.ibm.team.repository.common.UUID[] getPermissionContext();

	com.ibm.icu.util.TimeZone getTimeZone();
}
