// Stand-in for the host platform's workflow model: a named group of workflow states, under a top-level category and optionally tied to an OSLC group.
package com.ibm.team.workitem.common.workflow;

public interface IStateGroup {

	/** The OSLC groups a state group can stand for. */
	public enum OSLCGroup {
		CLOSED, INPROGRESS, FIXED, APPROVED, REVIEWED, VERIFIED;
	}

	/** The id of the top-level category, such as "open", "inprogress" or "closed". */
	String getTopLevelGroupId();
}
