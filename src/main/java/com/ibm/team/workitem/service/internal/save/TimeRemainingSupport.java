package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.Duration;
import com.ibm.team.workitem.common.model.IWorkItem;

/**
 * Remaining time is the current estimate minus time spent, where the current estimate is the
 * corrected estimate when it is zero or more, otherwise the duration.
 */
@Deprecated
public class TimeRemainingSupport {

	/**
	 * return code from {@link #calculateTimeSpent(IWorkItem, long)} on error.
	 */
	private static final int INVALID_TIME_SPENT = -3;

	private TimeRemainingSupport() {
		// no instances allowed
	}

	/** @return <code>true</code> if the work item contains valid data from which {@link #getTimeRemaining(IWorkItem)} can return a result. */ 
	public static boolean hasValidTimeRemaining(IWorkItem workItem) {
		// Negative values pass through as markers, so anything from -1 up counts as valid; lower
		// codes such as the invalid-spent code do not.
		return getTimeRemaining(workItem) >= -1L;
	}
	
	/** 
	 * Calculate the time remaining based on the work item's time properties.
	 * @return the remaining time, the INVALID time otherwise. 
	 */ 
	public static long getTimeRemaining(IWorkItem workItem) {
		WorkItem theWorkItem = (WorkItem)workItem;
		long timeSpent = theWorkItem.getTimeSpent();
		if (timeSpent < 0)
			return timeSpent;
		
		long currentEstimate = getCurrentEstimate(theWorkItem);
		// Spending more than the estimate leaves no meaningful remainder. Example: estimate 8,
		// spent 10 gives INVALID, while estimate 8, spent 3 gives 5.
		if (currentEstimate < timeSpent)
			return Duration.INVALID.longValue();
		
		long timeRemaining = currentEstimate - timeSpent;
		return timeRemaining;
	}

	/** 
	 * Calculate the time spent based on the given work item's time remaining and time estimates.
	 * @return the spent time, the given negative time remaining, or {@link #INVALID_TIME_SPENT}.
	 */ 
	public static long calculateTimeSpent(IWorkItem workItem, long timeRemaining) {
		// A negative remaining value is a marker and is returned unchanged instead of being
		// subtracted.
		if (timeRemaining < 0)
			return timeRemaining;
		
		WorkItem theWorkItem = (WorkItem)workItem;
		long currentEstimate = getCurrentEstimate(theWorkItem);
		if (currentEstimate < timeRemaining)
			return INVALID_TIME_SPENT;

		return currentEstimate - timeRemaining;
	}
	
	private static long getCurrentEstimate(WorkItem workItem) {
		return (workItem.getCorrectedEstimate() >= 0) ? workItem.getCorrectedEstimate() : workItem.getDuration();
	}
}
