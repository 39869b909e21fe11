// Stand-in for the host platform's ISaveOperationParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.List;
import java.util.TimeZone;

public interface ISaveOperationParameter {

	List<ISaveParameter> getSaveParameters();

	TimeZone getUserTimeZone();

	ISaveParameter findSaveParameter(com.ibm.team.repository.common.IAuditableHandle arg0);

	IAuditableCommon getAuditableCommon();

	boolean isImport();
}
