// Stand-in for the host platform's CALMLinkTypeInformationRegistry: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

import com.ibm.team.links.common.registry.ILinkType;

public abstract class CALMLinkTypeInformationRegistry {

	public static CALMLinkTypeInformation getLinkTypeInformation(ILinkType arg0) {
		return arg0 == null ? null : getLinkTypeInformation(arg0.getLinkTypeId());
	}

	/** The link type to change requests elsewhere, the one CALM link type registered here. */
	private static final String RELATED_CHANGE_MANAGEMENT = "com.ibm.team.workitem.linktype.relatedChangeManagement"; //$NON-NLS-1$

	private static final CALMLinkTypeInformation RELATED_CHANGE_REQUESTS = new CALMLinkTypeInformation() {
		@Override
		public String getItemLinkTypeId() {
			return RELATED_CHANGE_MANAGEMENT;
		}

		@Override
		public OSLCResourceDescription getTargetResourceDescription() {
			return OSLCResourceDescriptionRegistry.getInstance().getResourceDescription(OSLCResourceDescription.ID_CM_CHANGE_REQUEST);
		}
	};

	/** The information of the link type of that id: change requests for the related change management link type, else null. */
	public static CALMLinkTypeInformation getLinkTypeInformation(String linkTypeId) {
		return RELATED_CHANGE_MANAGEMENT.equals(linkTypeId) ? RELATED_CHANGE_REQUESTS : null;
	}

	public static boolean hasLinkTypeInformation(ILinkType arg0) {
		return getLinkTypeInformation(arg0) != null;
	}
}
