// Stand-in for the host platform's ILinkConfigurationContext: the configuration management context of links shown in query results.
package com.ibm.team.workitem.common;

import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkConfigurationContext {

	String getConfigurationManagementUriForWorkItemByLinkType(IWorkItem workItem, String linkTypeId) throws TeamRepositoryException;

	/** The names of the attributes mapped to configuration management link types; none by default. */
	default java.util.Collection<String> getMappedConfigurationManagementAttributeNames() {
		return java.util.Collections.emptyList();
	}
}
