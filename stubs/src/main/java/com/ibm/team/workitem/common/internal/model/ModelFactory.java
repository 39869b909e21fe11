// Stand-in for the host platform's ModelFactory: creates the parts of the work item model that the service adds to work items.
package com.ibm.team.workitem.common.internal.model;

public class ModelFactory {

	public static final ModelFactory eINSTANCE = new ModelFactory();

	public Comment createComment() {
		return new Comment(""); //$NON-NLS-1$
	}

	public StateTransition createStateTransition() {
		return new StateTransition();
	}
}
