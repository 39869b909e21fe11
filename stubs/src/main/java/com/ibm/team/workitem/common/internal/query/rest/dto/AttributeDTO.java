// Stand-in for the host platform's AttributeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class AttributeDTO {

	private String fLabel;
	private String fId;
	private String fAttributeTypeId;
	private String fExternalId;
	private boolean fIsEnumeration;
	private Object fNullValue;
	private String fImageURL;
	private boolean fIsLink;
	private Object fHasValueSet;
	private Object fHasNullValue;
	private final java.util.List<String> fDependentAttributes = new java.util.ArrayList<String>();
	private final java.util.List<ValueProviderDTO> fValueProvider = new java.util.ArrayList<ValueProviderDTO>();


	public void setLabel(String arg0) {
		this.fLabel = arg0;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	public void setAttributeTypeId(String arg0) {
		this.fAttributeTypeId = arg0;
	}

	public void setExternalId(String arg0) {
		this.fExternalId = arg0;
	}

	public String getExternalId() {
		return fExternalId;
	}

	public void setIsEnumeration(boolean arg0) {
		this.fIsEnumeration = arg0;
	}

	public boolean isIsEnumeration() {
		return fIsEnumeration;
	}

	public java.util.List<String> getDependentAttributes() {
		return fDependentAttributes;
	}

	public void setNullValue(Object arg0) {
		this.fNullValue = arg0;
	}

	public Object getNullValue() {
		return fNullValue;
	}

	public void setImageURL(String arg0) {
		this.fImageURL = arg0;
	}

	public String getImageURL() {
		return fImageURL;
	}

	public void setIsLink(boolean arg0) {
		this.fIsLink = arg0;
	}

	public boolean isIsLink() {
		return fIsLink;
	}

	public java.util.List<ValueProviderDTO> getValueProvider() {
		return fValueProvider;
	}

	public void setHasValueSet(Object arg0) {
		this.fHasValueSet = arg0;
	}

	public Object getHasValueSet() {
		return fHasValueSet;
	}

	public void setHasNullValue(Object arg0) {
		this.fHasNullValue = arg0;
	}

	public Object getHasNullValue() {
		return fHasNullValue;
	}

	public void setIsQueryable(boolean arg0) {
		fIsQueryable = arg0;
	}

	private boolean fIsQueryable;

	public boolean isIsQueryable() {
		return fIsQueryable;
	}

	public void setIsColumn(boolean arg0) {
		fIsColumn = arg0;
	}

	private boolean fIsColumn;

	public boolean isIsColumn() {
		return fIsColumn;
	}

	public void setIsSortable(boolean arg0) {
		fIsSortable = arg0;
	}

	private boolean fIsSortable;

	public boolean isIsSortable() {
		return fIsSortable;
	}

	public void setIsBulkEditable(boolean arg0) {
		fIsBulkEditable = arg0;
	}

	private boolean fIsBulkEditable;

	public boolean isIsBulkEditable() {
		return fIsBulkEditable;
	}

	public void setIsMultiValued(boolean arg0) {
		fIsMultiValued = arg0;
	}

	private boolean fIsMultiValued;

	public boolean isIsMultiValued() {
		return fIsMultiValued;
	}

	public String getAttributeTypeId() {
		return fAttributeTypeId;
	}

	public String getId() {
		return fId;
	}

	public String getLabel() {
		return fLabel;
	}

	private boolean fIsArchived;

	public void setIsArchived(boolean isArchived) {
		fIsArchived = isArchived;
	}

	public boolean isIsArchived() {
		return fIsArchived;
	}
}
