// Stand-in for the host platform's Content: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.UUID;

public abstract class Content implements com.ibm.team.repository.common.IContent {

	public void setContentId(UUID arg0) {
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
