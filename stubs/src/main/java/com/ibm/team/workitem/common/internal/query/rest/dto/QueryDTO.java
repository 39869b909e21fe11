// Stand-in for the host platform's QueryDTO: a stored query as the query REST service lists it.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class QueryDTO {

	private String fName;
	private String fDescription;
	private String fItemId;
	private boolean fIsEditable;
	private String fProjectAreaItemId;
	private String fCsvExportLink;
	private String fHtmlExportLink;


	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setDescription(String arg0) {
		this.fDescription = arg0;
	}

	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setIsEditable(boolean arg0) {
		this.fIsEditable = arg0;
	}

	public boolean isIsEditable() {
		return fIsEditable;
	}

	public void setProjectAreaItemId(String arg0) {
		this.fProjectAreaItemId = arg0;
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

	private String fTags;
	private boolean fHasParameters;
	private int fCurrentCount;
	private final java.util.List<ExpressionDTO> fExpression = new java.util.ArrayList<ExpressionDTO>();
	private final java.util.List<SortCriteriaDTO> fSortCriterias = new java.util.ArrayList<SortCriteriaDTO>();

	public String getName() {
		return fName;
	}

	public String getDescription() {
		return fDescription;
	}

	public String getItemId() {
		return fItemId;
	}

	public String getProjectAreaItemId() {
		return fProjectAreaItemId;
	}

	public String getTags() {
		return fTags;
	}

	public void setTags(String tags) {
		fTags = tags;
	}

	public boolean getHasParameters() {
		return fHasParameters;
	}

	public void setHasParameters(boolean hasParameters) {
		fHasParameters = hasParameters;
	}

	public int getCurrentCount() {
		return fCurrentCount;
	}

	public void setCurrentCount(int currentCount) {
		fCurrentCount = currentCount;
	}

	/** The conditions of the query, one per attribute expression. */
	public java.util.List<ExpressionDTO> getExpression() {
		return fExpression;
	}

	public java.util.List<SortCriteriaDTO> getSortCriterias() {
		return fSortCriterias;
	}
}
