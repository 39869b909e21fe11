// Stand-in for the host platform's WorkItemExceptionDescriptionFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class WorkItemExceptionDescriptionFactory {

	public static ITeamFoundationExceptionDescriptor createSpecifyDuplicateDescriptor() {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createEstimateDescriptor() {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createTimeRemainingDescriptor() {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createTimeSpentDescriptor() {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createCorrectedEstimateDescriptor() {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createTimeDurationDescriptor(IAttribute arg0) {
		return null;
	}

	public static ITeamFoundationExceptionDescriptor createMultipleReferencesDescriptor(com.ibm.team.links.common.registry.IEndPointDescriptor arg0, IWorkItem arg1) {
		return null;
	}
}
