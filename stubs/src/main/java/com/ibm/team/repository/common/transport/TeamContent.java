// Stand-in for the host platform's TeamContent: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public class TeamContent {

	public String getCharacterEncoding() {
		return null;
	}

	public com.ibm.team.repository.common.utils.HashCode getContentHashCode() {
		return null;
	}

	public long getSize() {
		return 0;
	}

	public String getMediaType() {
		return null;
	}

	public com.ibm.team.repository.common.UUID getContentId() {
		return null;
	}
}
