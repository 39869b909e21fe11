// Stand-in for the host platform's ProcessConfigurationManager: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;

public abstract class ProcessConfigurationManager {

	public boolean usesTimeRemaining(IProjectAreaHandle arg0, Object arg1) {
		return false;
	}
}
