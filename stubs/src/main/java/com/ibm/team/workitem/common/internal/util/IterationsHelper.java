// Stand-in for the host platform's IterationsHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.workitem.common.IAuditableCommon;

public abstract class IterationsHelper {

	public static String createIterationPath(IIterationHandle arg0, IAuditableCommon arg1, Object arg2) {
		return null;
	}
}
