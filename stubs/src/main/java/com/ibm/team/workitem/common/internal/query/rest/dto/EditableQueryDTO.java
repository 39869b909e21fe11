// Stand-in for the host platform's EditableQueryDTO: a query as the query editor edits it (condition tree, columns, sorting, sharing).
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class EditableQueryDTO {

	private String fName;
	private String fDescription;
	private String fItemId;
	private String fProjectAreaItemId;
	private Object fStateId;
	private UIItemDTO fCreator;
	private TermDTO fExpression;
	private String fCsvExportLink;
	private String fHtmlExportLink;
	private final java.util.List<UIItemDTO> fTeamAreaAssociations = new java.util.ArrayList<UIItemDTO>();
	private final java.util.List<UIItemDTO> fUserAssociations = new java.util.ArrayList<UIItemDTO>();
	private final java.util.List<AttributeDTO> fColumns = new java.util.ArrayList<AttributeDTO>();
	private final java.util.List<SortOrderDTO> fSorting = new java.util.ArrayList<SortOrderDTO>();


	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setProjectAreaItemId(String arg0) {
		this.fProjectAreaItemId = arg0;
	}

	public void setStateId(Object arg0) {
		this.fStateId = arg0;
	}

	public Object getStateId() {
		return fStateId;
	}

	public void setCreator(UIItemDTO arg0) {
		this.fCreator = arg0;
	}

	public UIItemDTO getCreator() {
		return fCreator;
	}

	public void setExpression(TermDTO arg0) {
		this.fExpression = arg0;
	}

	public java.util.List<UIItemDTO> getTeamAreaAssociations() {
		return fTeamAreaAssociations;
	}

	public java.util.List<UIItemDTO> getUserAssociations() {
		return fUserAssociations;
	}

	public java.util.List<AttributeDTO> getColumns() {
		return fColumns;
	}

	public java.util.List<SortOrderDTO> getSorting() {
		return fSorting;
	}

	public void setCsvExportLink(String arg0) {
		this.fCsvExportLink = arg0;
	}

	public String getCsvExportLink() {
		return fCsvExportLink;
	}

	public void setHtmlExportLink(String arg0) {
		this.fHtmlExportLink = arg0;
	}

	public String getHtmlExportLink() {
		return fHtmlExportLink;
	}

	public String getName() {
		return fName;
	}

	public String getItemId() {
		return fItemId;
	}

	public String getProjectAreaItemId() {
		return fProjectAreaItemId;
	}

	public TermDTO getExpression() {
		return fExpression;
	}
}
