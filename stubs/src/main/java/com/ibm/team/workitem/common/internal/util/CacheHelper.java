// Stand-in for the host platform's CacheHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class CacheHelper {

	public static final Object PROJECT_CHECK_PROFILE = null;
}
