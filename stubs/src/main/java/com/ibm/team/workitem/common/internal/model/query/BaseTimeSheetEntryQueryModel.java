// Stand-in for the host platform's BaseTimeSheetEntryQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseTimeSheetEntryQueryModel {

	public static final Object TimeSheetEntryQueryModel = null;
}
