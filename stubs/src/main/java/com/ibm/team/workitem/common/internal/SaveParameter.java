// Stand-in for the host platform's SaveParameter: one item's save within a save operation (new and old state, process areas, development lines, workflow action, attachments); it joins its operation's list when made.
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
		return fDeletedAttachments;
	}

	private List<IAttachment> fAttachments;
	private final ISaveOperationParameter fOperation;
	private final String fOperationId;
	private final IAuditable fNewState;
	private final IWorkItemReferences fNewReferences;
	private final IAuditable fOldState;
	private String fWorkflowAction;
	private final IProcessArea fNewProcessArea;
	private final com.ibm.team.process.common.IDevelopmentLine fNewDevelopmentLine;
	private final IProcessArea fOldProcessArea;
	private final com.ibm.team.process.common.IDevelopmentLine fOldDevelopmentLine;
	private final List<IAttachmentHandle> fDeletedAttachments;
	private final java.util.Set<String> fAdditionalSaveParameters;

	public SaveParameter(com.ibm.team.workitem.common.ISaveOperationParameter operation, String operationId, com.ibm.team.repository.common.IAuditable newState,
			com.ibm.team.workitem.common.model.IWorkItemReferences newReferences, com.ibm.team.repository.common.IAuditable oldState, String workflowAction,
			com.ibm.team.process.common.IProcessArea newProcessArea, com.ibm.team.process.common.IDevelopmentLine newDevelopmentLine,
			com.ibm.team.process.common.IProcessArea oldProcessArea, com.ibm.team.process.common.IDevelopmentLine oldDevelopmentLine,
			List<?> attachments, Object deletedAttachments, Object additionalSaveParameters) {
		fAttachments = (List<IAttachment>) attachments;
		fOperation = operation;
		fOperationId = operationId;
		fNewState = newState;
		fNewReferences = newReferences;
		fOldState = oldState;
		fWorkflowAction = workflowAction;
		fNewProcessArea = newProcessArea;
		fNewDevelopmentLine = newDevelopmentLine;
		fOldProcessArea = oldProcessArea;
		fOldDevelopmentLine = oldDevelopmentLine;
		fDeletedAttachments = (List<IAttachmentHandle>) deletedAttachments;
		fAdditionalSaveParameters = (java.util.Set<String>) additionalSaveParameters;
		// a parameter joins the operation that it is made for
		if (operation != null)
			operation.getSaveParameters().add(this);
	}

	public String getOperationId() {
		return fOperationId;
	}

	public ISaveOperationParameter getSaveOperationParameter() {
		return fOperation;
	}

	public IAuditable getNewState() {
		return fNewState;
	}

	public IProcessArea getNewProcessArea() {
		return fNewProcessArea;
	}

	public com.ibm.team.process.common.IDevelopmentLine getNewDevelopmentLine() {
		return fNewDevelopmentLine;
	}

	public IAuditable getOldState() {
		return fOldState;
	}

	public IWorkItemReferences getNewReferences() {
		return fNewReferences;
	}

	public boolean isCreation() {
		return fOldState == null;
	}

	public java.util.Set<String> getAdditionalSaveParameters() {
		return fAdditionalSaveParameters != null ? fAdditionalSaveParameters : java.util.Collections.<String> emptySet();
	}

	public IProcessArea getOldProcessArea() {
		return fOldProcessArea;
	}

	public String getWorkflowAction() {
		return fWorkflowAction;
	}

	public void setWorkflowAction(String arg0) {
		fWorkflowAction = arg0;
	}

	public com.ibm.team.process.common.IDevelopmentLine getOldDevelopmentLine() {
		return fOldDevelopmentLine;
	}
}
