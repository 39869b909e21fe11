// Stand-in for the host platform's InlineLinkDTO: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public class InlineLinkDTO {

	private int fOffset;
	private int fLength;
	private final java.util.List<String> fUri = new java.util.ArrayList<String>();
	private final java.util.List<String> fWeburi = new java.util.ArrayList<String>();


	public void setOffset(int arg0) {
		this.fOffset = arg0;
	}

	public int getOffset() {
		return fOffset;
	}

	public void setLength(int arg0) {
		this.fLength = arg0;
	}

	public int getLength() {
		return fLength;
	}

	public java.util.List<String> getUri() {
		return fUri;
	}

	public java.util.List<String> getWeburi() {
		return fWeburi;
	}
}
