// Stand-in for the host platform's AuditableCommonVariableResolver: resolves the variables that wiki text names.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class AuditableCommonVariableResolver {

	public AuditableCommonVariableResolver(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}
}
