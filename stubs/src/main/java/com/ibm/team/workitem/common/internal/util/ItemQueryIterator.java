// Stand-in for the host platform's ItemQueryIterator: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import org.eclipse.core.runtime.IProgressMonitor;

public class ItemQueryIterator<T> {

	public boolean hasNext(IProgressMonitor arg0) {
		return false;
	}

	public Object next(IProgressMonitor arg0) {
		return null;
	}
}
