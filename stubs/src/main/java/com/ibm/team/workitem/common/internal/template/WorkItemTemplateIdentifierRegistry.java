// Stand-in for the host platform's WorkItemTemplateIdentifierRegistry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.template;

public abstract class WorkItemTemplateIdentifierRegistry {
}
