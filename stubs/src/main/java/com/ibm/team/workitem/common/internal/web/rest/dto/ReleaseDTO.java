// Stand-in for the host platform's ReleaseDTO: a release (deliverable) as the REST service answers it, read back by its getters.
package com.ibm.team.workitem.common.internal.web.rest.dto;

/**
 * Bean for a release: creation date (long) and sequence value (int) stay zero until set, and the
 * archived and filtered values are untyped objects, null until set.
 */
public class ReleaseDTO {

	private String fItemId;
	private String fName;
	private long fCreationDate;
	private IterationDTO fIteration;
	private String fConfigurationURI;
	private String fArtifactUri;
	private int fSequenceValue;
	private Object fIsArchived;
	private Object fIsFiltered;


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setCreationDate(long arg0) {
		this.fCreationDate = arg0;
	}

	public void setIteration(IterationDTO arg0) {
		this.fIteration = arg0;
	}

	public void setConfigurationURI(String arg0) {
		this.fConfigurationURI = arg0;
	}

	public void setArtifactUri(String arg0) {
		this.fArtifactUri = arg0;
	}

	public void setSequenceValue(int arg0) {
		this.fSequenceValue = arg0;
	}

	public void setIsArchived(Object arg0) {
		this.fIsArchived = arg0;
	}

	public void setIsFiltered(Object arg0) {
		this.fIsFiltered = arg0;
	}

	private String fDescription;

	public void setDescription(String value) {
		fDescription = value;
	}

	public String getDescription() {
		return fDescription;
	}

	public String getItemId() {
		return fItemId;
	}

	public String getName() {
		return fName;
	}

	public long getCreationDate() {
		return fCreationDate;
	}

	public IterationDTO getIteration() {
		return fIteration;
	}

	public String getConfigurationURI() {
		return fConfigurationURI;
	}

	public String getArtifactUri() {
		return fArtifactUri;
	}

	public int getSequenceValue() {
		return fSequenceValue;
	}

	public Object getIsArchived() {
		return fIsArchived;
	}

	public Object getIsFiltered() {
		return fIsFiltered;
	}
}
