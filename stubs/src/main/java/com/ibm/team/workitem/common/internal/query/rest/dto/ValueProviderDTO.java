// Stand-in for the host platform's ValueProviderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ValueProviderDTO {

	private String fScriptClass;
	private String fType;
	private final java.util.Map<String, String> fProperties = new java.util.LinkedHashMap<String, String>();


	public void setScriptClass(String arg0) {
		this.fScriptClass = arg0;
	}

	public java.util.Map<String, String> getProperties() {
		return fProperties;
	}

	public void setType(String arg0) {
		this.fType = arg0;
	}

	public String getScriptClass() {
		return fScriptClass;
	}

	public String getType() {
		return fType;
	}
}
