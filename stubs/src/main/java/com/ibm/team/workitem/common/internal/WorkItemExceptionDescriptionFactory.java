// Stand-in for the host platform's WorkItemExceptionDescriptionFactory: the descriptors (summaries) of the work item save errors, declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.foundation.common.internal.util.ITeamFoundationExceptionDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

public abstract class WorkItemExceptionDescriptionFactory {

	/** Resolving as a duplicate needs the work item that this one duplicates. */
	public static ITeamFoundationExceptionDescriptor createSpecifyDuplicateDescriptor() {
		return () -> "Specify the work item that this work item is a duplicate of."; //$NON-NLS-1$
	}

	public static ITeamFoundationExceptionDescriptor createEstimateDescriptor() {
		return () -> "The estimate is not valid."; //$NON-NLS-1$
	}

	public static ITeamFoundationExceptionDescriptor createTimeRemainingDescriptor() {
		return () -> "The time remaining is not valid."; //$NON-NLS-1$
	}

	public static ITeamFoundationExceptionDescriptor createTimeSpentDescriptor() {
		return () -> "The time spent is not valid."; //$NON-NLS-1$
	}

	public static ITeamFoundationExceptionDescriptor createCorrectedEstimateDescriptor() {
		return () -> "The corrected estimate is not valid."; //$NON-NLS-1$
	}

	/** A duration attribute holds the invalid duration. */
	public static ITeamFoundationExceptionDescriptor createTimeDurationDescriptor(IAttribute arg0) {
		return () -> "The value of " + arg0.getDisplayName() + " is not a valid duration."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The work item may hold only one reference at the (single-valued) end point. */
	public static ITeamFoundationExceptionDescriptor createMultipleReferencesDescriptor(com.ibm.team.links.common.registry.IEndPointDescriptor arg0, IWorkItem arg1) {
		return () -> "Work item " + (arg1 == null ? "" : String.valueOf(arg1.getId())) + " can have only one " + arg0.getDisplayName() + " link."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
