// Stand-in for the host platform's AccessContextDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class AccessContextDTO {

	public void setContextId(String arg0) {
		}

	public void setIsDefault(boolean arg0) {
		}

	public void setArchived(boolean arg0) {
		}

	public void setName(String arg0) {
		}

	public void setType(String arg0) {
		}

	public void setIconUrl(String arg0) {
		}
}
