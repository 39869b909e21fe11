// Stand-in for the host platform's IWorkItemTemplateService: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public interface IWorkItemTemplateService {
}
