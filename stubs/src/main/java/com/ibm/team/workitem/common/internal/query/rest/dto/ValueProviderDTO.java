// Stand-in for the host platform's ValueProviderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class ValueProviderDTO {

	public void setScriptClass(String arg0) {
		}

	public Object getProperties() {
		return null;
	}

	public void setType(String arg0) {
		}
}
