// Stand-in for the host platform's ITimeSheetEntry: a time sheet entry: time spent on a work item under a time code.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.repository.common.IContributorHandle;

/**
 * Time a creator spent on a work item under a time code and work type.
 */
public interface ITimeSheetEntry extends com.ibm.team.repository.common.IAuditable, ITimeSheetEntryHandle {

	com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.ItemHandles.register(com.ibm.team.repository.common.ItemProxy.type(ITimeSheetEntry.class, "TimeSheetEntry", "com.ibm.team.workitem"), ITimeSheetEntryHandle.class); //$NON-NLS-1$ //$NON-NLS-2$

	String TIME_CODE_ID_PROPERTY = null;

	IProjectAreaHandle getProjectArea();

	String getTimeCode();

	void setTimeCodeId(String arg0);

	void setTimeCode(String arg0);

	com.ibm.team.workitem.common.model.ItemProfile<ITimeSheetEntry> FULL_PROFILE = com.ibm.team.workitem.common.model.ItemProfile.createFullProfile(ITEM_TYPE);

	Object getStartDate();

	String getTimeCodeId();

	Long getTimeSpent();

	IContributorHandle getCreator();

	Identifier<?> getWorkType();

	/**
	 * These default setters store nothing in this stub, unlike the platform's entry, which takes
	 * the new start date, time spent and work type.
	 */
	default void setStartDate(java.sql.Timestamp startDate) {
	}

	default void setTimeSpent(Duration timeSpent) {
	}

	default void setWorkType(Identifier<ILiteral> workType) {
	}
}
