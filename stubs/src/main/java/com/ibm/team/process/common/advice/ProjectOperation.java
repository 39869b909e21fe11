// Stand-in for the host platform's ProjectOperation: an advisable operation run in a project area.
package com.ibm.team.process.common.advice;

public abstract class ProjectOperation extends AdvisableOperation {

	public ProjectOperation(String operationId, Object operationData, com.ibm.team.process.common.IProjectArea projectArea) {
		super(operationId, operationData, projectArea);
	}
}
