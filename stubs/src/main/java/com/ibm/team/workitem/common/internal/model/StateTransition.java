// Stand-in for the host platform's StateTransition: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import java.sql.Timestamp;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * Every setter drops its argument, so a transition records nothing here.
 */
public class StateTransition {

	public void setSourceProjectArea(IProjectAreaHandle arg0) {
		}

	public void setTargetProjectArea(IProjectAreaHandle arg0) {
		}

	public void setTransitionDate(Timestamp arg0) {
		}

	public void setSourceWorkflowId(String arg0) {
		}

	public void setSourceState(String arg0) {
		}

	public void setSourceResolution(String arg0) {
		}

	public void setTargetWorkflowId(String arg0) {
		}

	public void setTargetState(String arg0) {
		}

	public void setTargetResolution(String arg0) {
		}

	public void setAction(String arg0) {
		}

	public void setChangedBy(IContributorHandle arg0) {
		}
}
