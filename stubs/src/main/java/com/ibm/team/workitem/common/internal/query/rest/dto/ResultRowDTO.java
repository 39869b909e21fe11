// Stand-in for the host platform's ResultRowDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

/**
 * Keeps values in plain fields and its lists in ArrayLists that callers fill directly, without the
 * EMF change notification the platform's generated class can send.
 */
public class ResultRowDTO {

	private String fItemId;
	private String fStateId;
	private String fId;
	private int fStateGroup;
	private String fLocationUri;
	private final java.util.List<Object> fLabels = new java.util.ArrayList<Object>();
	private final java.util.List<String> fIconUrls = new java.util.ArrayList<String>();
	private final java.util.List<ListDTO> fInfo = new java.util.ArrayList<ListDTO>();


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setStateId(String arg0) {
		this.fStateId = arg0;
	}

	public String getStateId() {
		return fStateId;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	public String getId() {
		return fId;
	}

	public void setStateGroup(int arg0) {
		this.fStateGroup = arg0;
	}

	public int getStateGroup() {
		return fStateGroup;
	}

	public void setLocationUri(String arg0) {
		this.fLocationUri = arg0;
	}

	public String getLocationUri() {
		return fLocationUri;
	}

	public java.util.List<Object> getLabels() {
		return fLabels;
	}

	public java.util.List<String> getIconUrls() {
		return fIconUrls;
	}

	public java.util.List<ListDTO> getInfo() {
		return fInfo;
	}

	public String getItemId() {
		return fItemId;
	}
}
