// Stand-in for the host platform's ISaveOperationParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.List;

public interface ISaveOperationParameter {

	List<ISaveParameter> getSaveParameters();

	Object getUserTimeZone();

	ISaveParameter findSaveParameter(IWorkItemHandle arg0);

	Object getAuditableCommon();

	Object isImport();
}
