// Stand-in for the host platform's AsyncParam: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.model;

import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class AsyncParam {

	public void setParameter(IWorkItem arg0) {
		}

	public Object getParameter() {
		return null;
	}
}
