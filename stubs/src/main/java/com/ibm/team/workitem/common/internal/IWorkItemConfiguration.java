// Stand-in for the host platform's IWorkItemConfiguration: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.workitem.common.IAuditableCommon;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import java.util.Map;

public interface IWorkItemConfiguration {

	/** The work item type bound to the OSLC type (such as "defect") in the project area. */
	String getOSLCTypeBinding(com.ibm.team.process.common.IProjectAreaHandle projectArea, String oslcType, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	boolean hasOSLCLinkTypeMappings(IProjectAreaHandle arg0);

	Map<String,String> getOSLCLinkTypeMappings(IAuditableCommon arg0, IProjectArea arg1, IProgressMonitor arg2);

	String getMappedConfigurationManagementAttributeByLinkType(IAuditableCommon arg0, IProjectAreaHandle arg1, String arg2);

	Map<String,String> getCachedOSLCLinkTypeMappings(IProjectAreaHandle arg0);

	Map<String,String> getConfigurationManagementContextMap(IProjectAreaHandle arg0, List<String> arg1);

	/** The custom state groups of the project area. */
	StateGroups getStateGroups(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The work item types bound to the OSLC type; the stand-in binds at most the one that getOSLCTypeBinding answers. */
	default String[] getAllOSLCTypeBinding(com.ibm.team.process.common.IProjectAreaHandle projectArea, String oslcType, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		String type = getOSLCTypeBinding(projectArea, oslcType, monitor);
		return type == null ? new String[0] : new String[] { type };
	}
}
