// Stand-in for the host platform's ProcessNatureSupport: tells the link types that a project area's process nature hides.
package com.ibm.team.workitem.common.internal.util;

public class ProcessNatureSupport {

	public ProcessNatureSupport(com.ibm.team.process.common.IProjectAreaHandle projectArea, com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}

	public void initialize(org.eclipse.core.runtime.IProgressMonitor monitor) {
	}

	/** Whether the process nature of the project area hides the link type: the stand-in process has no natures. */
	public boolean filters(com.ibm.team.links.common.registry.ILinkType linkType) {
		return false;
	}
}
