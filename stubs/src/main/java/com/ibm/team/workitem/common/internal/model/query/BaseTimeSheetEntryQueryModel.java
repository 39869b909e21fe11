// Stand-in for the host platform's BaseTimeSheetEntryQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseTimeSheetEntryQueryModel {

	public interface TimeSheetEntryQueryModel extends com.ibm.team.repository.common.model.query.BaseAuditableQueryModel, com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		TimeSheetEntryQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(TimeSheetEntryQueryModel.class, "TimeSheetEntry"); //$NON-NLS-1$
	}
}
