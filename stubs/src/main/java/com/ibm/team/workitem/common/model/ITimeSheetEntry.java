// Stand-in for the host platform's ITimeSheetEntry: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IWorkItemCommon;

public interface ITimeSheetEntry {

	String TIME_CODE_ID_PROPERTY = null;

	IProjectAreaHandle getProjectArea();

	IWorkItemCommon.ITimeCode getTimeCode();

	void setTimeCodeId(String arg0);

	void setTimeCode(String arg0);
}
