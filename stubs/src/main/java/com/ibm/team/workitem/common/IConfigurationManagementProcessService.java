// Stand-in for the host platform's IConfigurationManagementProcessService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

public interface IConfigurationManagementProcessService {

	/** The deliverables that the item is linked to by links of that type. */
	java.util.List<com.ibm.team.workitem.common.model.IDeliverableHandle> getDeliverables(com.ibm.team.repository.common.IItemHandle item, com.ibm.team.links.common.registry.ILinkType linkType) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The parameters of getMappedAttributeNames. */
	public static final class ParamsGetMappedAttributeNames {
		public String projectAreaItemId;
		public String[] linkTypeIds;
	}

	/** The parameters of getReleasesForConfiguration. */
	public static final class ParamsGetReleasesForConfiguration {
		public String projectAreaItemId;
		public String configurationURI;
	}

	/** The parameters of getReleasesForIteration. */
	public static final class ParamsGetReleasesForIteration {
		public String projectAreaItemId;
		public String iterationItemId;
	}

	/** The names of the attributes that the link types map to configuration management data. */
	String[] getMappedAttributeNames(ParamsGetMappedAttributeNames params) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The releases (deliverables) of a configuration. */
	com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO[] getReleasesForConfiguration(ParamsGetReleasesForConfiguration params) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The releases (deliverables) of an iteration. */
	com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO[] getReleasesForIteration(ParamsGetReleasesForIteration params) throws com.ibm.team.repository.common.TeamRepositoryException;
}
