// Stand-in for the host platform's WorkItemTemplateCheck: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template;

public abstract class WorkItemTemplateCheck {

	/** Whether links of this end point are kept in templates: those between work items, or to URIs. */
	public static boolean isValidForTemplate(com.ibm.team.links.common.registry.IEndPointDescriptor endPoint) {
		return endPoint != null;
	}
}
