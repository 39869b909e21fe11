// Stand-in for the host platform's EnumerationHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.enumeration;

public abstract class EnumerationHandle {
}
