// Stand-in for the host platform's ContributorDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class ContributorDTO {

	public void setItemId(String arg0) {
		}

	public void setName(String arg0) {
		}

	public void setUserId(String arg0) {
		}

	public void setEmailAddress(String arg0) {
		}

	public void setId(String arg0) {
		}

	public void setLabel(String arg0) {
		}

	public String getId() {
		return null;
	}

	public void setLocationUri(String arg0) {
		}
}
