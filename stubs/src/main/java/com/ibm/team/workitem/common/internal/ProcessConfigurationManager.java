// Stand-in for the host platform's ProcessConfigurationManager: the work item configuration of the project areas (see WorkItemCommon.getWorkItemConfiguration).
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;

public abstract class ProcessConfigurationManager implements IWorkItemConfiguration {

	public boolean usesTimeRemaining(IProjectAreaHandle arg0, Object arg1) {
		return false;
	}

	/** The names of the attributes that the link types map to configuration management data in the project area's configuration. */
	public String[] getMappedConfigurationManagementAttributeNames(com.ibm.team.workitem.common.IAuditableCommon auditableCommon, com.ibm.team.process.common.IProjectAreaHandle projectArea, String[] linkTypeIds) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (String linkTypeId : linkTypeIds) {
			String attribute = getMappedConfigurationManagementAttributeByLinkType(auditableCommon, projectArea, linkTypeId);
			if (attribute != null && !names.contains(attribute))
				names.add(attribute);
		}
		return names.toArray(new String[names.size()]);
	}
}
