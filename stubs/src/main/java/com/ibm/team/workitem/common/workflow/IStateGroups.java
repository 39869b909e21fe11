// Stand-in for the host platform's workflow model: the state groups of a project area.
package com.ibm.team.workitem.common.workflow;

import java.util.List;

import com.ibm.team.workitem.common.workflow.IStateGroup.OSLCGroup;

public interface IStateGroups {

	/** The state groups tied to this OSLC group; empty when there are none. */
	List<IStateGroup> getStateGroups(OSLCGroup group);
}
