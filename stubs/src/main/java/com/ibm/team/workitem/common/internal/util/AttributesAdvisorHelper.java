// Stand-in for the host platform's AttributesAdvisorHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class AttributesAdvisorHelper {

	/** Whether two attribute values are equal. */
	public static boolean equals(Object a, Object b) {
		return java.util.Objects.equals(a, b);
	}
}
