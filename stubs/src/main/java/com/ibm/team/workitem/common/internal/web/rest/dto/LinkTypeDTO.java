// Stand-in for the host platform's LinkTypeDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for a link type: flags, ids and display name are kept in fields, while the service provider
 * list and the link list are made once and returned as the same mutable lists, so callers fill
 * them through the getters.
 */
public class LinkTypeDTO {

	private String fDisplayName;
	private Object fIconUrl;
	private String fId;
	private boolean fIsSingleValued;
	private boolean fIsSource;
	private boolean fIsSymmetric;
	private String fEndpointId;
	private boolean fIsInternal;
	private String fItemType;
	private boolean fIsUserDeleteable;
	private boolean fIsUserWriteable;
	private final java.util.List<com.ibm.team.calm.foundation.common.internal.rest.dto.ServiceProviderDTO> fCalmServiceProviders = new java.util.ArrayList<com.ibm.team.calm.foundation.common.internal.rest.dto.ServiceProviderDTO>();
	private final java.util.List fLinkDTOs = new java.util.ArrayList();


	public void setDisplayName(String arg0) {
		this.fDisplayName = arg0;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public void setIconUrl(Object arg0) {
		this.fIconUrl = arg0;
	}

	public Object getIconUrl() {
		return fIconUrl;
	}

	public void setId(String arg0) {
		this.fId = arg0;
	}

	public void setIsSingleValued(boolean arg0) {
		this.fIsSingleValued = arg0;
	}

	public boolean isIsSingleValued() {
		return fIsSingleValued;
	}

	public void setIsSource(boolean arg0) {
		this.fIsSource = arg0;
	}

	public boolean isIsSource() {
		return fIsSource;
	}

	public void setIsSymmetric(boolean arg0) {
		this.fIsSymmetric = arg0;
	}

	public boolean isIsSymmetric() {
		return fIsSymmetric;
	}

	public void setEndpointId(String arg0) {
		this.fEndpointId = arg0;
	}

	public void setIsInternal(boolean arg0) {
		this.fIsInternal = arg0;
	}

	public boolean isIsInternal() {
		return fIsInternal;
	}

	public void setItemType(String arg0) {
		this.fItemType = arg0;
	}

	public java.util.List<com.ibm.team.calm.foundation.common.internal.rest.dto.ServiceProviderDTO> getCalmServiceProviders() {
		return fCalmServiceProviders;
	}

	public void setIsUserDeleteable(boolean arg0) {
		this.fIsUserDeleteable = arg0;
	}

	public boolean isIsUserDeleteable() {
		return fIsUserDeleteable;
	}

	public void setIsUserWriteable(boolean arg0) {
		this.fIsUserWriteable = arg0;
	}

	public boolean isIsUserWriteable() {
		return fIsUserWriteable;
	}

	public java.util.List getLinkDTOs() {
		return fLinkDTOs;
	}

	private String fProjectLinkType;

	public void setProjectLinkType(String value) {
		fProjectLinkType = value;
	}

	public String getProjectLinkType() {
		return fProjectLinkType;
	}

	public String getItemType() {
		return fItemType;
	}

	public String getId() {
		return fId;
	}

	public String getEndpointId() {
		return fEndpointId;
	}
}
