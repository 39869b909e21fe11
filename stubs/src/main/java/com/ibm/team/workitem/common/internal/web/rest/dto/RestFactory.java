// Stand-in for the host platform's RestFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class RestFactory {

	public static final Object eINSTANCE = null;
}
