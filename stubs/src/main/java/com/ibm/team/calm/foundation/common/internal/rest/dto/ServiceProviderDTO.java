// Stand-in for the host platform's ServiceProviderDTO: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal.rest.dto;

public class ServiceProviderDTO {

	private String fName;

	public void setName(String value) {
		fName = value;
	}

	public String getName() {
		return fName;
	}

	private String fServiceDocumentUrl;

	public void setServiceDocumentUrl(String value) {
		fServiceDocumentUrl = value;
	}

	public String getServiceDocumentUrl() {
		return fServiceDocumentUrl;
	}

	private String fProjectLinkType;

	public void setProjectLinkType(String value) {
		fProjectLinkType = value;
	}

	public String getProjectLinkType() {
		return fProjectLinkType;
	}

	private String fItemLinkType;

	public void setItemLinkType(String value) {
		fItemLinkType = value;
	}

	public String getItemLinkType() {
		return fItemLinkType;
	}

	private boolean fHasCreationDialog;

	public void setHasCreationDialog(boolean value) {
		fHasCreationDialog = value;
	}

	public boolean isHasCreationDialog() {
		return fHasCreationDialog;
	}

	private boolean fHasSelectionDialog;

	public void setHasSelectionDialog(boolean value) {
		fHasSelectionDialog = value;
	}

	public boolean isHasSelectionDialog() {
		return fHasSelectionDialog;
	}
}
