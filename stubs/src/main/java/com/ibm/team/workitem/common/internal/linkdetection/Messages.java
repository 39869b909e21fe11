// Stand-in for the host platform's Messages: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public abstract class Messages {

	public static String getString(LocalizationContext arg0, String arg1) {
		return null;
	}
}
