// Stand-in for the host platform's WorkItemDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;


public class WorkItemDTO {

	private String fItemId;
	private Object fStateId;
	private String fLocationUri;
	private final java.util.Map<String, Object> fAttributes = new java.util.LinkedHashMap<String, Object>();
	private final java.util.List<LinkTypeDTO> fLinkTypes = new java.util.ArrayList<LinkTypeDTO>();
	private final java.util.List<ApprovalDescriptorDTO> fApprovals = new java.util.ArrayList<ApprovalDescriptorDTO>();
	private final java.util.List<ChangeDTO> fChanges = new java.util.ArrayList<ChangeDTO>();


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setStateId(Object arg0) {
		this.fStateId = arg0;
	}

	public void setLocationUri(String arg0) {
		this.fLocationUri = arg0;
	}

	public java.util.Map<String, Object> getAttributes() {
		return fAttributes;
	}

	public java.util.List<LinkTypeDTO> getLinkTypes() {
		return fLinkTypes;
	}

	public java.util.List<ApprovalDescriptorDTO> getApprovals() {
		return fApprovals;
	}

	public java.util.List<ChangeDTO> getChanges() {
		return fChanges;
	}

	public String getItemId() {
		return fItemId;
	}
}
