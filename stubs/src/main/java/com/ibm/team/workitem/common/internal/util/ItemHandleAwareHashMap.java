// Stand-in for the host platform's ItemHandleAwareHashMap: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public class ItemHandleAwareHashMap<T, U> {

	public Object values() {
		return null;
	}

	public Object empty() {
		return null;
	}

	public boolean containsKey(IWorkItemHandle arg0) {
		return false;
	}

	public void put(IWorkItemHandle arg0, ITeamArea arg1) {
		}

	public Object get(IWorkItemHandle arg0) {
		return null;
	}
}
