// Stand-in for the host platform's WorkItemEditableProperties: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class WorkItemEditableProperties {

	private final java.util.List<UIItemSetDTO> fAllValues = new java.util.ArrayList<UIItemSetDTO>();

	public java.util.List<UIItemSetDTO> getAllValues() {
		return fAllValues;
	}

	private final java.util.List<String> fReadOnlyProperties = new java.util.ArrayList<String>();

	public java.util.List<String> getReadOnlyProperties() {
		return fReadOnlyProperties;
	}

	private final java.util.List<String> fRequiredProperties = new java.util.ArrayList<String>();

	public java.util.List<String> getRequiredProperties() {
		return fRequiredProperties;
	}
}
