// Stand-in for the host platform's process component: base of the validators the host runs on a process change before it is saved.
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProcessDataValidator {

	private IProcessDataValidatorContext fContext;

	/** Called by the host before it runs the validator. */
	public void setContext(IProcessDataValidatorContext context) {
		fContext = context;
	}

	protected IProcessDataValidatorContext getContext() {
		return fContext;
	}

	/** Throws to refuse the change of the project area from <code>oldProcess</code> to <code>newProcess</code>. */
	public abstract void validateProcessData(IProjectArea oldProcess, IProjectArea newProcess, IRole[] changedRoles)
			throws TeamRepositoryException;

	/** Throws to refuse the change of a process definition from <code>oldDefinition</code> to <code>newDefinition</code>; accepts by default. */
	public void validateProcessDefinition(com.ibm.team.process.common.IProcessDefinition oldDefinition, com.ibm.team.process.common.IProcessDefinition newDefinition)
			throws TeamRepositoryException {
	}
}
