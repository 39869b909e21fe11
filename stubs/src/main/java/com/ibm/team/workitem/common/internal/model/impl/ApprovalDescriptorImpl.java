// Stand-in for the host platform's ApprovalDescriptorImpl: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.impl;

public abstract class ApprovalDescriptorImpl {

	public Object updateCumulativeState() {
		return null;
	}
}
