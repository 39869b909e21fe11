// Stand-in for the host platform's LiteralDTO: one value of a value set, its id, label and icon URL.
package com.ibm.team.workitem.common.internal.valueset.rcp.dto;

public class LiteralDTO {

	private String fId;
	private String fLabel;
	private String fIconUrl;

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	public String getLabel() {
		return fLabel;
	}

	public void setLabel(String label) {
		fLabel = label;
	}

	public String getIconUrl() {
		return fIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		fIconUrl = iconUrl;
	}
}
