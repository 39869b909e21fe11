// Stand-in for the host platform's AuditableCommonVariableResolver: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class AuditableCommonVariableResolver {

	public AuditableCommonVariableResolver(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}
}
