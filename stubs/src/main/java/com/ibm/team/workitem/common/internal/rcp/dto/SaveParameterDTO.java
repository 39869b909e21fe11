// Stand-in for the host platform's SaveParameterDTO: one item to save, with its created and deleted links, attachments and workflow action.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IAuditable;

public class SaveParameterDTO {

	private IAuditable fAuditable;
	private String fWorkflowAction;
	private final java.util.List<com.ibm.team.links.common.ILink> fCreatedLinks = new java.util.ArrayList<com.ibm.team.links.common.ILink>();
	private final java.util.List<com.ibm.team.links.common.ILink> fDeletedLinks = new java.util.ArrayList<com.ibm.team.links.common.ILink>();
	private final java.util.List<com.ibm.team.workitem.common.model.IAttachment> fAttachments = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttachment>();
	private final java.util.List<com.ibm.team.workitem.common.model.IAttachmentHandle> fDeletedAttachments = new java.util.ArrayList<com.ibm.team.workitem.common.model.IAttachmentHandle>();
	private final java.util.Set<String> fAdditionalSaveParameters = new java.util.HashSet<String>();

	public void setWorkflowAction(String workflowAction) {
		fWorkflowAction = workflowAction;
	}

	public IAuditable getAuditable() {
		return fAuditable;
	}

	public void setAuditable(IAuditable arg0) {
		fAuditable = arg0;
	}

	public java.util.List<com.ibm.team.links.common.ILink> getCreatedLinks() {
		return fCreatedLinks;
	}

	public java.util.List<com.ibm.team.links.common.ILink> getDeletedLinks() {
		return fDeletedLinks;
	}

	public String getWorkflowAction() {
		return fWorkflowAction;
	}

	public java.util.List<com.ibm.team.workitem.common.model.IAttachment> getAttachments() {
		return fAttachments;
	}

	public java.util.List<com.ibm.team.workitem.common.model.IAttachmentHandle> getDeletedAttachments() {
		return fDeletedAttachments;
	}

	public java.util.Set<String> getAdditionalSaveParameters() {
		return fAdditionalSaveParameters;
	}
}
