// Stand-in for the host platform's PublicAttributeHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.workitem.common.model.IAttribute;

public abstract class PublicAttributeHelper {

	public static boolean isPublic(IAttribute arg0) {
		return false;
	}
}
