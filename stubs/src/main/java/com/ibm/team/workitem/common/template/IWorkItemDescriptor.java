// Stand-in for the host platform's IWorkItemDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

public interface IWorkItemDescriptor {
}
