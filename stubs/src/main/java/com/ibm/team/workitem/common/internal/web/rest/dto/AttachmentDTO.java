// Stand-in for the host platform's AttachmentDTO: an attachment as the REST services answer it (item id, number, name, creator, creation date, content type and length).
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class AttachmentDTO {

	private String fItemId;
	private int fId;
	private String fName;
	private String fContentType;
	private long fContentLength;
	private Object fCreationDate;
	private ContributorDTO fCreator;


	public void setItemId(String arg0) {
		this.fItemId = arg0;
	}

	public void setId(int arg0) {
		this.fId = arg0;
	}

	public void setName(String arg0) {
		this.fName = arg0;
	}

	public void setContentType(String arg0) {
		this.fContentType = arg0;
	}

	public void setContentLength(long arg0) {
		this.fContentLength = arg0;
	}

	public void setCreationDate(Object arg0) {
		this.fCreationDate = arg0;
	}

	public void setCreator(ContributorDTO arg0) {
		this.fCreator = arg0;
	}

	public String getName() {
		return fName;
	}

	public String getItemId() {
		return fItemId;
	}

	public int getId() {
		return fId;
	}

	public ContributorDTO getCreator() {
		return fCreator;
	}

	public Object getCreationDate() {
		return fCreationDate;
	}

	public String getContentType() {
		return fContentType;
	}

	public long getContentLength() {
		return fContentLength;
	}
}
