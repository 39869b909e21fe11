// Stand-in for the host platform's TeamContent: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

public abstract class TeamContent {

	public Object getCharacterEncoding() {
		return null;
	}

	public Object getContentHashCode() {
		return null;
	}

	public Object getSize() {
		return null;
	}

	public Object getMediaType() {
		return null;
	}
}
