// Stand-in for the host platform's SaveParameter: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.process.common.IProcessAreaHandle;
import java.util.List;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.model.IAttachment;

public class SaveParameter implements com.ibm.team.workitem.common.ISaveParameter {

	public List<IAttachment> getAttachments() {
		return fAttachments;
	}

	public List<com.ibm.team.workitem.common.model.IAttachmentHandle> getDeletedAttachments() {
		return null;
	}

	private List<IAttachment> fAttachments;

	public SaveParameter(com.ibm.team.workitem.common.ISaveOperationParameter operation, String operationId, com.ibm.team.repository.common.IAuditable newState,
			com.ibm.team.workitem.common.model.IWorkItemReferences newReferences, com.ibm.team.repository.common.IAuditable oldState, String workflowAction,
			com.ibm.team.process.common.IProcessArea newProcessArea, com.ibm.team.process.common.IDevelopmentLine newDevelopmentLine,
			com.ibm.team.process.common.IProcessArea oldProcessArea, com.ibm.team.process.common.IDevelopmentLine oldDevelopmentLine,
			List<?> attachments, Object deletedAttachments, Object additionalSaveParameters) {
		fAttachments = (List<IAttachment>) attachments;
	}

	public String getOperationId() {
		return null;
	}

	public ISaveOperationParameter getSaveOperationParameter() {
		return null;
	}

	public IAuditable getNewState() {
		return null;
	}

	public IProcessArea getNewProcessArea() {
		return null;
	}

	public com.ibm.team.process.common.IDevelopmentLine getNewDevelopmentLine() {
		return null;
	}

	public IAuditable getOldState() {
		return null;
	}

	public IWorkItemReferences getNewReferences() {
		return null;
	}

	public boolean isCreation() {
		return false;
	}

	public java.util.Set<String> getAdditionalSaveParameters() {
		return java.util.Collections.emptySet();
	}

	public IProcessArea getOldProcessArea() {
		return null;
	}

	public String getWorkflowAction() {
		return null;
	}

	public void setWorkflowAction(String arg0) {
	}

	public com.ibm.team.process.common.IDevelopmentLine getOldDevelopmentLine() {
		return null;
	}
}
