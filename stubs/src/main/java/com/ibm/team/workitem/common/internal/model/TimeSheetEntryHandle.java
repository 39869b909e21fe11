// Stand-in for the host platform's TimeSheetEntryHandle: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class TimeSheetEntryHandle implements com.ibm.team.workitem.common.model.ITimeSheetEntryHandle {
}
