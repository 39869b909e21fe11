// Stand-in for the host platform's ProcessCommon: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

import com.ibm.team.process.common.advice.IOperationReport;

public abstract class ProcessCommon {

	public Object getPropertyName(Class<IProcessArea> arg0, String arg1) {
		return null;
	}

	public Object cloneReport(IOperationReport arg0) {
		return null;
	}
}
