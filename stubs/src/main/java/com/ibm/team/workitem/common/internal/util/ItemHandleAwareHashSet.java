// Stand-in for the host platform's ItemHandleAwareHashSet: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import java.util.List;
import java.util.Set;

public class ItemHandleAwareHashSet<T> {

	public boolean isEmpty() {
		return false;
	}

	public void addAll(List<IAttributeHandle> arg0) {
		}

	public boolean contains(IAttribute arg0) {
		return false;
	}

	public Object toList() {
		return null;
	}

	public void add(IProjectArea arg0) {
		}

	public void removeAll(Set<IContributorHandle> arg0) {
		}
}
