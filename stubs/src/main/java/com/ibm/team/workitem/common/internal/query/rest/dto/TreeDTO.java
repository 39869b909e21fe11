// Stand-in for the host platform's TreeDTO: a node of the query editor attribute tree, with its child nodes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class TreeDTO {

	private AttributeDTO fItem;

	public void setItem(AttributeDTO arg0) {
		fItem = arg0;
	}

	public AttributeDTO getItem() {
		return fItem;
	}

	private final java.util.List<TreeDTO> fChildren = new java.util.ArrayList<TreeDTO>();

	public java.util.List<TreeDTO> getChildren() {
		return fChildren;
	}
}
