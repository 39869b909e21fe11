// Stand-in for the host platform's ISaveParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IAuditable;

public interface ISaveParameter {

	Object getOperationId();

	Object getSaveOperationParameter();

	Object getNewState();

	Object getNewProcessArea();

	boolean getNewDevelopmentLine();

	IAuditable getOldState();

	Object getDeletedAttachments();

	Object getNewReferences();

	Object isCreation();

	Object getAdditionalSaveParameters();

	IProcessAreaHandle getOldProcessArea();

	String getWorkflowAction();

	void setWorkflowAction(String arg0);
}
