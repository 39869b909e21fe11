// Stand-in for the host platform's MarshallerType: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

public abstract class MarshallerType {

	/** The marshaller that writes items as data to migrate: it keeps every property. */
	public static final MarshallerType MIGRATION_LITERAL = new MarshallerType("migration") {}; //$NON-NLS-1$

	private final String fName;

	private MarshallerType(String name) {
		fName = name;
	}

	@Override
	public String toString() {
		return fName;
	}
}
