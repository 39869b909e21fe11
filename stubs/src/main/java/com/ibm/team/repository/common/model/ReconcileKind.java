// Stand-in for the host platform's ReconcileKind: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

public abstract class ReconcileKind {

	/**
	 * Null in this stub, unlike the platform's EMF enumerator literal.
	 */
	public static final Object CONFLICTING_UPDATE_LITERAL = null;
}
