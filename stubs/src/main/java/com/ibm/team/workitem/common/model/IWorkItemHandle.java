// Stand-in for the host platform's IWorkItemHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface IWorkItemHandle extends com.ibm.team.repository.common.IAuditableHandle {

}
