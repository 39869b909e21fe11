// Stand-in for the host platform's FilterDescription: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.linking;

public abstract class FilterDescription {

	public boolean isGcAware() {
		return false;
	}
}
