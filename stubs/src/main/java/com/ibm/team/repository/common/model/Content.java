// Stand-in for the host platform's Content: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public abstract class Content implements com.ibm.team.repository.common.IContent {

	private UUID fContentId;

	/** Names the stored content that this content stands for. */
	public void setContentId(UUID arg0) {
		fContentId = arg0;
	}

	/** The content id that setContentId gave. */
	protected UUID storedContentId() {
		return fContentId;
	}

	public void setCharacterEncoding(Object arg0) {
		}

	public void setContentLength(Object arg0) {
		}

	public void setContentType(Object arg0) {
		}

	public void setChecksum(String checksum) {
	}
}
