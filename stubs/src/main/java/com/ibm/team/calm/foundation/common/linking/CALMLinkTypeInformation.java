// Stand-in for the host platform's CALMLinkTypeInformation: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public abstract class CALMLinkTypeInformation {

	public boolean hasBackLinkElement() {
		return false;
	}

	public String getItemLinkTypeId() {
		return null;
	}

	/** The project link type whose linked projects provide targets of this link type; none here. */
	public String getProjectLinkType() {
		return null;
	}

	/** Whether the target's resource description offers a picker; no remote providers here. */
	public boolean hasPickerServiceDescriptionForTarget() {
		return false;
	}

	/** The service providers of the linked projects; no linked projects here. */
	public java.util.Collection<com.ibm.team.calm.foundation.common.ServiceProvider> getServiceProviders(IProjectLinkingContext context) {
		return java.util.Collections.emptyList();
	}

	/** Whether any of the project links has a service provider for this link type; no remote providers here. */
	public boolean hasServiceProviders(java.util.List<com.ibm.team.process.common.IProjectLink> projectLinks) {
		return false;
	}

	public OSLCResourceDescription getTargetResourceDescription() {
		return null;
	}
}
