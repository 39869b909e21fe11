// Stand-in for the host platform's work item model: the approvals of a work item.
package com.ibm.team.workitem.common.model;

import java.util.List;

public interface IApprovals {

	List<IApprovalDescriptor> getDescriptors();

	List<IApproval> getContents();
	List<IApproval> getContents(com.ibm.team.workitem.common.model.IApprovalDescriptor arg0);

	IApprovalDescriptor createDescriptor(String typeIdentifier, String name);

	IApproval createApproval(IApprovalDescriptor descriptor, com.ibm.team.repository.common.IContributorHandle approver);

	void add(IApproval approval);

	/** Adds an approval descriptor (a new approval) to the work item. */
	default void add(IApprovalDescriptor descriptor) {
	}

	/**
	 * Adding a descriptor and removing do nothing in this stub, unlike the platform.
	 */
	default void remove(IApproval approval) {
	}

	default void remove(IApprovalDescriptor descriptor) {
	}
}
