// Stand-in for the host platform's MarshalFactory: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

public abstract class MarshalFactory {

	public static final Object eINSTANCE = null;
}
