// Stand-in for the host platform's ISaveParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import java.util.List;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.process.common.IProcessArea;

public interface ISaveParameter {

	String getOperationId();

	ISaveOperationParameter getSaveOperationParameter();

	IAuditable getNewState();

	IProcessArea getNewProcessArea();

	com.ibm.team.process.common.IDevelopmentLine getNewDevelopmentLine();

	IAuditable getOldState();

	List<IAttachmentHandle> getDeletedAttachments();

	IWorkItemReferences getNewReferences();

	boolean isCreation();

	java.util.Set<String> getAdditionalSaveParameters();

	IProcessArea getOldProcessArea();

	String getWorkflowAction();

	void setWorkflowAction(String arg0);

	com.ibm.team.process.common.IDevelopmentLine getOldDevelopmentLine();
}
