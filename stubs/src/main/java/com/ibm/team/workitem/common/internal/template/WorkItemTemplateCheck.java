// Stand-in for the host platform's WorkItemTemplateCheck: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template;

public abstract class WorkItemTemplateCheck {
}
