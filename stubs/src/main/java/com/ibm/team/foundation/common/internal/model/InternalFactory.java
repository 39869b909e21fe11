// Stand-in for the host platform's InternalFactory: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.model;

public abstract class InternalFactory {

	public static final Object eINSTANCE = null;
}
