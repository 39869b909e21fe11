// Stand-in for the host platform's ListDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class ListDTO {

	private final java.util.List<Object> fItems = new java.util.ArrayList<Object>();


	public java.util.List<Object> getItems() {
		return fItems;
	}
}
