// Stand-in for the host platform's Content: a reference to stored content, with the id, encoding, type and length set on it.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public abstract class Content implements com.ibm.team.repository.common.IContent {

	private UUID fContentId;
	private String fCharacterEncoding;
	private String fContentType;
	private long fContentLength;

	/** Names the stored content that this content stands for. */
	public void setContentId(UUID arg0) {
		fContentId = arg0;
	}

	/** The content id that setContentId gave. */
	public UUID getContentId() {
		return fContentId;
	}

	public void setCharacterEncoding(Object arg0) {
		fCharacterEncoding = (String) arg0;
	}

	public String getCharacterEncoding() {
		return fCharacterEncoding;
	}

	public void setContentLength(Object arg0) {
		fContentLength = ((Number) arg0).longValue();
	}

	public long getRawLength() {
		return fContentLength;
	}

	public void setContentType(Object arg0) {
		fContentType = (String) arg0;
	}

	public String getContentType() {
		return fContentType;
	}

	/**
	 * Dropped in this stub; the platform's content keeps its checksum.
	 */
	public void setChecksum(String checksum) {
	}
}
