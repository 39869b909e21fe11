// Stand-in for the host platform's ReleaseDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class ReleaseDTO {

	public void setItemId(String arg0) {
		}

	public void setName(String arg0) {
		}

	public void setCreationDate(long arg0) {
		}

	public void setIteration(IterationDTO arg0) {
		}

	public void setConfigurationURI(String arg0) {
		}

	public void setArtifactUri(String arg0) {
		}

	public void setSequenceValue(int arg0) {
		}

	public void setIsArchived(Object arg0) {
		}

	public void setIsFiltered(Object arg0) {
		}
}
