// Stand-in for the host platform's Relation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkClosure;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.IWorkItemHandle;

public abstract class Relation {

	public void initNew() {
		}

	public void setName(String arg0) {
		}

	public void setSource(IWorkItemHandle arg0) {
		}

	public void setTarget(IWorkItemHandle arg0) {
		}

	public void setContextId(UUID arg0) {
		}
}
