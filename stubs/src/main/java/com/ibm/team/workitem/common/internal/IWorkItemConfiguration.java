// Stand-in for the host platform's IWorkItemConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IWorkItemConfiguration {

	/** The work item type bound to the OSLC type (such as "defect") in the project area. */
	String getOSLCTypeBinding(com.ibm.team.process.common.IProjectAreaHandle projectArea, String oslcType, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	boolean hasOSLCLinkTypeMappings(IProjectAreaHandle arg0);
}
