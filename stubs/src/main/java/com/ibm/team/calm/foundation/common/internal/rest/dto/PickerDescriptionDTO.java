// Stand-in for the host platform's PickerDescriptionDTO: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal.rest.dto;

public class PickerDescriptionDTO {

	private String fTitle;

	public String getTitle() {
		return fTitle;
	}

	public void setTitle(String arg0) {
		this.fTitle = arg0;
	}

	private String fUrl;

	public String getUrl() {
		return fUrl;
	}

	public void setUrl(String arg0) {
		this.fUrl = arg0;
	}

	private String fHeightHint;

	public String getHeightHint() {
		return fHeightHint;
	}

	public void setHeightHint(String arg0) {
		this.fHeightHint = arg0;
	}

	private String fWidthHint;

	public String getWidthHint() {
		return fWidthHint;
	}

	public void setWidthHint(String arg0) {
		this.fWidthHint = arg0;
	}

	private String fNamespace;

	public String getNamespace() {
		return fNamespace;
	}

	public void setNamespace(String arg0) {
		this.fNamespace = arg0;
	}

	private String fPickerType;

	public String getPickerType() {
		return fPickerType;
	}

	public void setPickerType(String arg0) {
		this.fPickerType = arg0;
	}
}
