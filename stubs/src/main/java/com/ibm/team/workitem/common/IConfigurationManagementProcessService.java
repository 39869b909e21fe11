// Stand-in for the host platform's IConfigurationManagementProcessService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

public interface IConfigurationManagementProcessService {

	/** The deliverables that the item is linked to by links of that type. */
	java.util.List<com.ibm.team.workitem.common.model.IDeliverableHandle> getDeliverables(com.ibm.team.repository.common.IItemHandle item, com.ibm.team.links.common.registry.ILinkType linkType) throws com.ibm.team.repository.common.TeamRepositoryException;
}
