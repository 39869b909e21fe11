// Stand-in for the host platform's TypeAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class TypeAttributeType {

	public static Object[] findWorkItemTypes(com.ibm.team.workitem.common.IAuditableCommon auditableCommon, com.ibm.team.process.common.IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new Object[0];
	}
}
