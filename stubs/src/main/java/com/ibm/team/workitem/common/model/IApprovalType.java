// Stand-in for the host platform's work item model: a kind of approval (approval, review, verification).
package com.ibm.team.workitem.common.model;

public interface IApprovalType {

	String getIdentifier();
}
