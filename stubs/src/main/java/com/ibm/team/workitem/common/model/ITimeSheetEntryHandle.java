// Stand-in for the host platform's ITimeSheetEntryHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

public interface ITimeSheetEntryHandle extends com.ibm.team.repository.common.IAuditableHandle {
}
