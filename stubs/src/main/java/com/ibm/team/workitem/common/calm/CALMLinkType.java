// Stand-in for the host platform's CALMLinkType: the work item link types whose other end is a resource of another lifecycle tool, by link type id and project link name.
package com.ibm.team.workitem.common.calm;

public enum CALMLinkType {
	RELATED_CHANGE_MANAGEMENT("com.ibm.team.workitem.linktype.relatedChangeManagement", "related-to"), //$NON-NLS-1$ //$NON-NLS-2$
	IMPLEMENTS_REQUIREMENT("com.ibm.team.workitem.linktype.implementsRequirement", "implements"), //$NON-NLS-1$ //$NON-NLS-2$
	TESTED_BY_TEST_CASE("com.ibm.team.workitem.linktype.testedByTestCase", "tested-by"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String fLinkTypeId;
	private final String fProjectLinkName;

	private CALMLinkType(String linkTypeId, String projectLinkName) {
		fLinkTypeId = linkTypeId;
		fProjectLinkName = projectLinkName;
	}

	public String getLinkTypeId() {
		return fLinkTypeId;
	}

	public String getProjectLinkName() {
		return fProjectLinkName;
	}

	/** The CALM link type of the given work item link type id, or null. */
	public static CALMLinkType getCALMLink(String linkTypeId) {
		for (CALMLinkType type : values())
			if (type.fLinkTypeId.equals(linkTypeId))
				return type;
		return null;
	}

	/** The CALM link type of the given work item link type, or null. */
	public static CALMLinkType getCALMLink(com.ibm.team.links.common.registry.ILinkType linkType) {
		return linkType == null ? null : getCALMLink(linkType.getLinkTypeId());
	}
}
