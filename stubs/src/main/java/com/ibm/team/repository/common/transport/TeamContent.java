// Stand-in for the host platform's TeamContent: a content on its way to or from HTTP: its stream, type, size, time and disposition, set in a chain.
package com.ibm.team.repository.common.transport;

public class TeamContent {

	private java.io.InputStream fInputStream;
	private String fContentType;
	private String fCharacterEncoding;
	private String fContentDisposition;
	private long fSize;
	private java.sql.Timestamp fLastModified;
	private com.ibm.team.repository.common.LineDelimiter fLineDelimiter;
	private com.ibm.team.repository.common.UUID fContentId;

	public String getCharacterEncoding() {
		return fCharacterEncoding;
	}

	private com.ibm.team.repository.common.utils.HashCode fContentHashCode;

	public com.ibm.team.repository.common.utils.HashCode getContentHashCode() {
		return fContentHashCode;
	}

	public TeamContent setContentHashCode(com.ibm.team.repository.common.utils.HashCode hashCode) {
		fContentHashCode = hashCode;
		return this;
	}

	public long getSize() {
		return fSize;
	}

	public String getMediaType() {
		return fContentType;
	}

	public com.ibm.team.repository.common.UUID getContentId() {
		return fContentId;
	}

	public java.io.InputStream getInputStream() {
		return fInputStream;
	}

	public TeamContent setInputStream(java.io.InputStream in) {
		fInputStream = in;
		return this;
	}

	public TeamContent setContentType(String contentType) {
		fContentType = contentType;
		return this;
	}

	public TeamContent setCharacterEncoding(String characterEncoding) {
		fCharacterEncoding = characterEncoding;
		return this;
	}

	public String getContentDisposition() {
		return fContentDisposition;
	}

	public TeamContent setContentDisposition(String contentDisposition) {
		fContentDisposition = contentDisposition;
		return this;
	}

	public TeamContent setSize(long size) {
		fSize = size;
		return this;
	}

	public java.sql.Timestamp getLastModified() {
		return fLastModified;
	}

	public TeamContent setLastModified(java.sql.Timestamp lastModified) {
		fLastModified = lastModified;
		return this;
	}

	public com.ibm.team.repository.common.LineDelimiter getLineDelimiter() {
		return fLineDelimiter;
	}

	public TeamContent setLineDelimiter(com.ibm.team.repository.common.LineDelimiter lineDelimiter) {
		fLineDelimiter = lineDelimiter;
		return this;
	}

	public TeamContent setContentId(com.ibm.team.repository.common.UUID contentId) {
		fContentId = contentId;
		return this;
	}
}
