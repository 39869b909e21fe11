// Stand-in for the host platform's AccessContextDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for an access context: each setter stores its argument in a field that the matching getter
 * returns.
 */
public class AccessContextDTO {

	private String fContextId;
	private boolean fIsDefault;
	private boolean fArchived;
	private String fName;
	private String fType;
	private String fIconUrl;


	public void setContextId(String arg0) {
		this.fContextId = arg0;
	}

	public void setIsDefault(boolean arg0) {
		this.fIsDefault = arg0;
	}

	public void setArchived(boolean arg0) {
		this.fArchived = arg0;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setType(String arg0) {
		this.fType = arg0;
	}

	public void setIconUrl(String arg0) {
		this.fIconUrl = arg0;
	}

	public String getIconUrl() {
		return fIconUrl;
	}

	public String getName() {
		return fName;
	}

	public String getContextId() {
		return fContextId;
	}

	public boolean getIsDefault() {
		return fIsDefault;
	}

	public String getType() {
		return fType;
	}
}
