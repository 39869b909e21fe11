// Stand-in for the host platform's WorkItemTemplateFacade: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template;

public abstract class WorkItemTemplateFacade {
	public static boolean isSupportedWorkItemAttribute(com.ibm.team.workitem.common.model.IAttribute arg0) { return false; }
	public static boolean isDefaultValue(com.ibm.team.workitem.common.IWorkItemCommon arg0, com.ibm.team.workitem.common.model.IAttribute arg1, com.ibm.team.workitem.common.model.IWorkItem arg2, Object arg3) { return false; }
}
