// Stand-in for the host platform's ContributorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for a contributor: each of its nine string fields has a setter and getter, unchecked, so
 * unset values stay null.
 */
public class ContributorDTO {

	private String fItemId;
	private String fName;
	private String fUserId;
	private String fEmailAddress;
	private String fId;
	private String fLabel;
	private String fLocationUri;
	private String fImageUrl;


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public String getItemId() {
		return fItemId;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setUserId(String arg0) {
		this.fUserId = arg0;
	}

	public void setEmailAddress(String arg0) {
		this.fEmailAddress = arg0;
	}

	public String getEmailAddress() {
		return fEmailAddress;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	public void setLabel(String arg0) {
		this.fLabel = arg0;
	}

	public String getLabel() {
		return fLabel;
	}

	public String getId() {
		return fId;
	}

	public void setLocationUri(String arg0) {
		this.fLocationUri = arg0;
	}

	public String getLocationUri() {
		return fLocationUri;
	}

	public void setImageUrl(String arg0) {
		this.fImageUrl = arg0;
	}

	public String getImageUrl() {
		return fImageUrl;
	}

	private String fWebUri;

	public void setWebUri(String value) {
		fWebUri = value;
	}

	public String getWebUri() {
		return fWebUri;
	}

	public String getName() {
		return fName;
	}

	public String getUserId() {
		return fUserId;
	}
}
