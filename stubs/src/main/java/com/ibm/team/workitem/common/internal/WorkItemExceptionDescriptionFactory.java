// Stand-in for the host platform's WorkItemExceptionDescriptionFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;

public abstract class WorkItemExceptionDescriptionFactory {

	public ITeamFoundationExceptionDescriptor createSpecifyDuplicateDescriptor() {
		return null;
	}

	public ITeamFoundationExceptionDescriptor createEstimateDescriptor() {
		return null;
	}

	public ITeamFoundationExceptionDescriptor createTimeRemainingDescriptor() {
		return null;
	}

	public ITeamFoundationExceptionDescriptor createTimeSpentDescriptor() {
		return null;
	}

	public ITeamFoundationExceptionDescriptor createCorrectedEstimateDescriptor() {
		return null;
	}

	public ITeamFoundationExceptionDescriptor createTimeDurationDescriptor(IAttribute arg0) {
		return null;
	}
}
