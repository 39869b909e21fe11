// Stand-in for the host platform's EnumerationPackage: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.enumeration;

public abstract class EnumerationPackage {

	public static final Object eINSTANCE = null;
}
