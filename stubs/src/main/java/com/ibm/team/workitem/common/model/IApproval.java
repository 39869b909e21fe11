// Stand-in for the host platform's IApproval: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface IApproval {
	com.ibm.team.repository.common.IContributorHandle getApprover();
	String getStateIdentifier();

	IApprovalDescriptor getDescriptor();

	/**
	 * Does nothing in this stub; the platform sets the approval's state.
	 */
	default void setStateIdentifier(String stateIdentifier) {
	}
}
