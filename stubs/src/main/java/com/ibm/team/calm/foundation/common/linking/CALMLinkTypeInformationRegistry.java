// Stand-in for the host platform's CALMLinkTypeInformationRegistry: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

import com.ibm.team.links.common.registry.ILinkType;

public abstract class CALMLinkTypeInformationRegistry {

	public static CALMLinkTypeInformation getLinkTypeInformation(ILinkType arg0) {
		return null;
	}

	/** The information of the link type of that id; no CALM link types are registered here. */
	public static CALMLinkTypeInformation getLinkTypeInformation(String linkTypeId) {
		return null;
	}

	public static boolean hasLinkTypeInformation(ILinkType arg0) {
		return false;
	}
}
