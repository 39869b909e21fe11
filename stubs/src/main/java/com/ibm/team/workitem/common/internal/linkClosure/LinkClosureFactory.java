// Stand-in for the host platform's LinkClosureFactory: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkClosure;

public abstract class LinkClosureFactory {

	public static final Object eINSTANCE = null;
}
