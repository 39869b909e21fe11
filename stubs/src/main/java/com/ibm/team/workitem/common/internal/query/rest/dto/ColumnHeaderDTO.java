// Stand-in for the host platform's ColumnHeaderDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;

public class ColumnHeaderDTO {

	private String fAttributeId;
	private String fAttributeType;
	private String fLabel;
	private boolean fIsOrderable;
	private String fAlignment;
	private boolean fIconOnly;
	private boolean fLabelOnly;
	private String fWidth;
	private String fColor;
	private LinkTypeDTO fInfo;


	public void setAttributeId(String arg0) {
		this.fAttributeId = arg0;
	}

	public String getAttributeId() {
		return fAttributeId;
	}

	public void setAttributeType(String arg0) {
		this.fAttributeType = arg0;
	}

	public String getAttributeType() {
		return fAttributeType;
	}

	public void setLabel(String arg0) {
		this.fLabel = arg0;
	}

	public String getLabel() {
		return fLabel;
	}

	public void setIsOrderable(boolean arg0) {
		this.fIsOrderable = arg0;
	}

	public boolean isIsOrderable() {
		return fIsOrderable;
	}

	public void setAlignment(String arg0) {
		this.fAlignment = arg0;
	}

	public String getAlignment() {
		return fAlignment;
	}

	public void setIconOnly(boolean arg0) {
		this.fIconOnly = arg0;
	}

	public boolean isIconOnly() {
		return fIconOnly;
	}

	public void setLabelOnly(boolean arg0) {
		this.fLabelOnly = arg0;
	}

	public boolean isLabelOnly() {
		return fLabelOnly;
	}

	public void setWidth(String arg0) {
		this.fWidth = arg0;
	}

	public String getWidth() {
		return fWidth;
	}

	public void setColor(String arg0) {
		this.fColor = arg0;
	}

	public String getColor() {
		return fColor;
	}

	public void setInfo(LinkTypeDTO arg0) {
		this.fInfo = arg0;
	}

	public LinkTypeDTO getInfo() {
		return fInfo;
	}
}
