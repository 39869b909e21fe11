// Stand-in for the host platform's CacheHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class CacheHelper {

	public static final com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.process.common.IProjectArea> PROJECT_CHECK_PROFILE = com.ibm.team.workitem.common.model.ItemProfile.PROJECT_AREA_DEFAULT;
}
