// Stand-in for the host platform's TypeAttributeType: the work item types that a type attribute offers.
package com.ibm.team.workitem.common.internal.model;

public abstract class TypeAttributeType {

	/** The identifiers of the project area's work item types. */
	public static Object[] findWorkItemTypes(com.ibm.team.workitem.common.IAuditableCommon auditableCommon, com.ibm.team.process.common.IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<String> identifiers = new java.util.ArrayList<String>();
		for (com.ibm.team.workitem.common.model.IWorkItemType type : auditableCommon.getPeer(com.ibm.team.workitem.common.IWorkItemCommon.class).findWorkItemTypes(projectArea, monitor))
			identifiers.add(type.getIdentifier());
		return identifiers.toArray();
	}
}
