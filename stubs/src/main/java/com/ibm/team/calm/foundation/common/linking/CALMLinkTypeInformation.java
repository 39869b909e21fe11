// Stand-in for the host platform's CALMLinkTypeInformation: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public abstract class CALMLinkTypeInformation {

	public boolean hasBackLinkElement() {
		return false;
	}

	public String getItemLinkTypeId() {
		return null;
	}
}
