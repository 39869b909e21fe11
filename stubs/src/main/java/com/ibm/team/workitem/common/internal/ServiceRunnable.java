// Stand-in for the host platform's ServiceRunnable: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public abstract class ServiceRunnable<T> {

	public T run() {
		return null;
	}
}
