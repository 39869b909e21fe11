// Stand-in for the host platform's ThreeWayDiffReport: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IAuditable;

public abstract class ThreeWayDiffReport {

	public static boolean mergeAutomatically(IAuditable arg0, IAuditable arg1, IAuditable arg2) {
		return false;
	}
}
