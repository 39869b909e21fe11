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

	private final java.util.List<CommentDTO> fComments = new java.util.ArrayList<CommentDTO>();

	public java.util.List<CommentDTO> getComments() {
		return fComments;
	}

	private final java.util.List<ContributorDTO> fSubscriptions = new java.util.ArrayList<ContributorDTO>();

	public java.util.List<ContributorDTO> getSubscriptions() {
		return fSubscriptions;
	}

	private final java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> fAttachments = new java.util.ArrayList<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO>();

	public java.util.List<com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO> getAttachments() {
		return fAttachments;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fCategory;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getCategory() {
		return fCategory;
	}

	public void setCategory(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fCategory = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fOwner;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getOwner() {
		return fOwner;
	}

	public void setOwner(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fOwner = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fPriority;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getPriority() {
		return fPriority;
	}

	public void setPriority(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fPriority = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fProjectArea;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fProjectArea = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fResolution;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getResolution() {
		return fResolution;
	}

	public void setResolution(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fResolution = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fResolver;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getResolver() {
		return fResolver;
	}

	public void setResolver(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fResolver = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fSeverity;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getSeverity() {
		return fSeverity;
	}

	public void setSeverity(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fSeverity = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fState;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getState() {
		return fState;
	}

	public void setState(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fState = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fTarget;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getTarget() {
		return fTarget;
	}

	public void setTarget(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fTarget = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fWorkItemType;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getWorkItemType() {
		return fWorkItemType;
	}

	public void setWorkItemType(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fWorkItemType = arg0;
	}

	private long fCorrectedEstimate;

	public long getCorrectedEstimate() {
		return fCorrectedEstimate;
	}

	public void setCorrectedEstimate(long arg0) {
		this.fCorrectedEstimate = arg0;
	}

	private long fDuration;

	public long getDuration() {
		return fDuration;
	}

	public void setDuration(long arg0) {
		this.fDuration = arg0;
	}

	private long fTimeSpent;

	public long getTimeSpent() {
		return fTimeSpent;
	}

	public void setTimeSpent(long arg0) {
		this.fTimeSpent = arg0;
	}

	private java.sql.Timestamp fCreationDate;

	public java.sql.Timestamp getCreationDate() {
		return fCreationDate;
	}

	public void setCreationDate(java.sql.Timestamp arg0) {
		this.fCreationDate = arg0;
	}

	private ContributorDTO fCreator;

	public ContributorDTO getCreator() {
		return fCreator;
	}

	public void setCreator(ContributorDTO arg0) {
		this.fCreator = arg0;
	}

	private String fDescription;

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	private String fSummary;

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String arg0) {
		this.fSummary = arg0;
	}

	private String fTags;

	public String getTags() {
		return fTags;
	}

	public void setTags(String arg0) {
		this.fTags = arg0;
	}

	private int fId;

	public int getId() {
		return fId;
	}

	public void setId(int arg0) {
		this.fId = arg0;
	}

	private Object fResolutionDate;

	public Object getResolutionDate() {
		return fResolutionDate;
	}

	public void setResolutionDate(Object arg0) {
		this.fResolutionDate = arg0;
	}

	private java.sql.Timestamp fDueDate;

	public java.sql.Timestamp getDueDate() {
		return fDueDate;
	}

	public void setDueDate(java.sql.Timestamp arg0) {
		this.fDueDate = arg0;
	}

	private com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO fFoundIn;

	public com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO getFoundIn() {
		return fFoundIn;
	}

	public void setFoundIn(com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO arg0) {
		this.fFoundIn = arg0;
	}

	public Object getStateId() {
		return fStateId;
	}

	public String getLocationUri() {
		return fLocationUri;
	}
}
