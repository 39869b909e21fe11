// Stand-in for the host platform's LinkTypeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class LinkTypeDTO {

	public void setDisplayName(String arg0) {
		}

	public void setIconUrl(Object arg0) {
		}

	public void setId(String arg0) {
		}

	public void setIsSingleValued(boolean arg0) {
		}

	public void setIsSource(boolean arg0) {
		}

	public void setIsSymmetric(boolean arg0) {
		}

	public void setEndpointId(String arg0) {
		}

	public void setIsInternal(boolean arg0) {
		}

	public void setItemType(String arg0) {
		}

	public Object getCalmServiceProviders() {
		return null;
	}

	public void setIsUserDeleteable(boolean arg0) {
		}

	public void setIsUserWriteable(boolean arg0) {
		}

	public Object getLinkDTOs() {
		return null;
	}
}
