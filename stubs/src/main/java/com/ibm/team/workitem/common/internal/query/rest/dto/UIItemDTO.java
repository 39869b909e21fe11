// Stand-in for the host platform's UIItemDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;


/**
 * Keeps values in plain fields without EMF notification; setLabel returns null here, where the
 * platform's EMF-generated setter returns void.
 */
public class UIItemDTO {

	private String fIconUrl;
	private String fLabel;
	private String fId;
	private boolean fIsArchived;
	private String fStateId;
	private String fItemType;
	private String fArguments;
	private boolean fIsNullValue;
	private Object fValidationRegex;
	private Object fName;


	public void setIconUrl(String arg0) {
		this.fIconUrl = arg0;
	}

	public String getIconUrl() {
		return fIconUrl;
	}

	public Object setLabel(String arg0) {
		this.fLabel = arg0;
		return null;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	public void setIsArchived(boolean arg0) {
		this.fIsArchived = arg0;
	}

	public boolean isIsArchived() {
		return fIsArchived;
	}

	public void setStateId(String arg0) {
		this.fStateId = arg0;
	}

	public String getStateId() {
		return fStateId;
	}

	public boolean isIsNullValue() {
		return fIsNullValue;
	}

	public String getLabel() {
		return fLabel;
	}

	public String getId() {
		return fId;
	}

	public void setItemType(String arg0) {
		this.fItemType = arg0;
	}

	public String getItemType() {
		return fItemType;
	}

	public void setArguments(String arg0) {
		this.fArguments = arg0;
	}

	public String getArguments() {
		return fArguments;
	}

	public void setIsNullValue(boolean arg0) {
		this.fIsNullValue = arg0;
	}

	public void setValidationRegex(Object arg0) {
		this.fValidationRegex = arg0;
	}

	public Object getValidationRegex() {
		return fValidationRegex;
	}

	public void setName(Object arg0) {
		this.fName = arg0;
	}

	public Object getName() {
		return fName;
	}
}
