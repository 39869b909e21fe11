// Stand-in for the host platform's MarshallerType: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

public abstract class MarshallerType {

	public static final Object MIGRATION_LITERAL = null;
}
