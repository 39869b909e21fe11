// Stand-in for the host platform's WorkItemCategoryDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemCategoryDTO {

	private final java.util.List<String> fAssociatedTeamAreas = new java.util.ArrayList<String>();

	public java.util.List<String> getAssociatedTeamAreas() {
		return fAssociatedTeamAreas;
	}

	private String fCategoryId;

	public String getCategoryId() {
		return fCategoryId;
	}

	public void setCategoryId(String arg0) {
		this.fCategoryId = arg0;
	}

	private String fDefaultTeamArea;

	public String getDefaultTeamArea() {
		return fDefaultTeamArea;
	}

	public void setDefaultTeamArea(String arg0) {
		this.fDefaultTeamArea = arg0;
	}

	private String fItemId;

	public String getItemId() {
		return fItemId;
	}

	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	private String fName;

	public String getName() {
		return fName;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	private boolean fIsArchived;

	public boolean isIsArchived() {
		return fIsArchived;
	}

	public void setIsArchived(boolean arg0) {
		this.fIsArchived = arg0;
	}

	private boolean fIsFiltered;

	public boolean isIsFiltered() {
		return fIsFiltered;
	}

	public void setIsFiltered(boolean arg0) {
		this.fIsFiltered = arg0;
	}

	private boolean fIsReadAccessEnabled;

	public boolean isIsReadAccessEnabled() {
		return fIsReadAccessEnabled;
	}

	public void setIsReadAccessEnabled(boolean arg0) {
		this.fIsReadAccessEnabled = arg0;
	}

	private boolean fIsDefault;

	public boolean isIsDefault() {
		return fIsDefault;
	}

	public void setIsDefault(boolean arg0) {
		this.fIsDefault = arg0;
	}

	private String fDescription;

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}
}
