// Stand-in for the host platform's WorkItemSummaryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;

public class WorkItemSummaryDTO {

	private String fLocationUri;
	private UUID fCreatorItemId;
	private String fCreatorName;
	private int fId;
	private Timestamp fModified;
	private UUID fOwnerItemId;
	private String fOwnerName;
	private String fPriorityName;
	private String fPriorityValue;
	private String fPriorityIconURL;
	private String fSeverityName;
	private String fSeverityValue;
	private String fSeverityIconURL;
	private Object fResolution;
	private Object fResolutionName;
	private String fResolutionIconURL;
	private Object fState;
	private Object fStateName;
	private String fStateIconURL;
	private String fSummary;
	private String fTypeName;
	private String fTypeIconURL;
	private String fType2;
	private UUID fWorkItemItemId;
	private String fDescription;
	private UUID fCategoryItemId;
	private String fCategoryName;
	private final java.util.List<String> fTags = new java.util.ArrayList<String>();


	public void setLocationUri(String arg0) {
		this.fLocationUri = arg0;
	}

	public void setCreatorItemId(UUID arg0) {
		this.fCreatorItemId = arg0;
	}

	public void setCreatorName(String arg0) {
		this.fCreatorName = arg0;
	}

	public void setId(int arg0) {
		this.fId = arg0;
	}

	public void setModified(Timestamp arg0) {
		this.fModified = arg0;
	}

	public void setOwnerItemId(UUID arg0) {
		this.fOwnerItemId = arg0;
	}

	public void setOwnerName(String arg0) {
		this.fOwnerName = arg0;
	}

	public void setPriorityName(String arg0) {
		this.fPriorityName = arg0;
	}

	public void setPriorityValue(String arg0) {
		this.fPriorityValue = arg0;
	}

	public void setPriorityIconURL(String arg0) {
		this.fPriorityIconURL = arg0;
	}

	public void setSeverityName(String arg0) {
		this.fSeverityName = arg0;
	}

	public void setSeverityValue(String arg0) {
		this.fSeverityValue = arg0;
	}

	public void setSeverityIconURL(String arg0) {
		this.fSeverityIconURL = arg0;
	}

	public void setResolution(Object arg0) {
		this.fResolution = arg0;
	}

	public void setResolutionName(Object arg0) {
		this.fResolutionName = arg0;
	}

	public void setResolutionIconURL(String arg0) {
		this.fResolutionIconURL = arg0;
	}

	public void setState(Object arg0) {
		this.fState = arg0;
	}

	public void setStateName(Object arg0) {
		this.fStateName = arg0;
	}

	public void setStateIconURL(String arg0) {
		this.fStateIconURL = arg0;
	}

	public void setSummary(String arg0) {
		this.fSummary = arg0;
	}

	public void setTypeName(String arg0) {
		this.fTypeName = arg0;
	}

	public void setTypeIconURL(String arg0) {
		this.fTypeIconURL = arg0;
	}

	public void setType2(String arg0) {
		this.fType2 = arg0;
	}

	public void setWorkItemItemId(UUID arg0) {
		this.fWorkItemItemId = arg0;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	public void setCategoryItemId(UUID arg0) {
		this.fCategoryItemId = arg0;
	}

	public void setCategoryName(String arg0) {
		this.fCategoryName = arg0;
	}

	public java.util.List<String> getTags() {
		return fTags;
	}

	// the answer goes out as JSON by these getters
	public String getLocationUri() {
		return fLocationUri;
	}

	public UUID getCreatorItemId() {
		return fCreatorItemId;
	}

	public String getCreatorName() {
		return fCreatorName;
	}

	public int getId() {
		return fId;
	}

	public Timestamp getModified() {
		return fModified;
	}

	public UUID getOwnerItemId() {
		return fOwnerItemId;
	}

	public String getOwnerName() {
		return fOwnerName;
	}

	public String getPriorityName() {
		return fPriorityName;
	}

	public String getPriorityValue() {
		return fPriorityValue;
	}

	public String getPriorityIconURL() {
		return fPriorityIconURL;
	}

	public String getSeverityName() {
		return fSeverityName;
	}

	public String getSeverityValue() {
		return fSeverityValue;
	}

	public String getSeverityIconURL() {
		return fSeverityIconURL;
	}

	public Object getResolution() {
		return fResolution;
	}

	public Object getResolutionName() {
		return fResolutionName;
	}

	public String getResolutionIconURL() {
		return fResolutionIconURL;
	}

	public Object getState() {
		return fState;
	}

	public Object getStateName() {
		return fStateName;
	}

	public String getStateIconURL() {
		return fStateIconURL;
	}

	public String getSummary() {
		return fSummary;
	}

	public String getTypeName() {
		return fTypeName;
	}

	public String getTypeIconURL() {
		return fTypeIconURL;
	}

	public String getType2() {
		return fType2;
	}

	public UUID getWorkItemItemId() {
		return fWorkItemItemId;
	}

	public String getDescription() {
		return fDescription;
	}

	public UUID getCategoryItemId() {
		return fCategoryItemId;
	}

	public String getCategoryName() {
		return fCategoryName;
	}
}
