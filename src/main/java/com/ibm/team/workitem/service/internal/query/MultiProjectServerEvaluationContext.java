/*
 * Evaluates queries across several project areas. It hands a null single project area to
 * ServerEvaluationContext and keeps the given array for getProjectAreas.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;

public class MultiProjectServerEvaluationContext extends ServerEvaluationContext {

	private final IProjectAreaHandle[] fProjectAreas;
	
	public MultiProjectServerEvaluationContext(IProjectAreaHandle[] projectAreas, IWorkItemCommon workItemCommon) {
		super(null,workItemCommon);
		fProjectAreas=projectAreas;
	}
	
	// This context spans several project areas; use getProjectAreas() instead
	public IProjectAreaHandle getProjectArea() {
		throw new UnsupportedOperationException();
	}
	
	public IProjectAreaHandle[] getProjectAreas() {
		// Returns the stored array itself, so a caller's edits to it change this context.
		return fProjectAreas;
	}

}
