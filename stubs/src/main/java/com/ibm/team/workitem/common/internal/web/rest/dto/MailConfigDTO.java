// Stand-in for the host platform's MailConfigDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class MailConfigDTO {

	private SimpleMementoDTO fConfiguration;

	public SimpleMementoDTO getConfiguration() {
		return fConfiguration;
	}

	public void setConfiguration(SimpleMementoDTO arg0) {
		this.fConfiguration = arg0;
	}

	private final java.util.List<SimpleMementoDTO> fWorkItemChanges = new java.util.ArrayList<SimpleMementoDTO>();

	public java.util.List<SimpleMementoDTO> getWorkItemChanges() {
		return fWorkItemChanges;
	}

	private final java.util.List<SimpleMementoDTO> fWorkItemRelationships = new java.util.ArrayList<SimpleMementoDTO>();

	public java.util.List<SimpleMementoDTO> getWorkItemRelationships() {
		return fWorkItemRelationships;
	}
}
