// Stand-in for the host platform's RcpFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.rcp.dto;

public abstract class RcpFactory {

	public static final Object eINSTANCE = null;
}
