// Stand-in for the host platform's IConfigurationManagementProcessService: the configuration management REST service (releases of a configuration or iteration, mapped attributes) and the deliverables linked to an item.
package com.ibm.team.workitem.common;

public interface IConfigurationManagementProcessService extends com.ibm.team.repository.common.transport.ITeamRestService {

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
