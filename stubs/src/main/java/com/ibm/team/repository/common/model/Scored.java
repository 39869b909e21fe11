// Stand-in for the host platform's Scored: an item found by a text query, with its score.
package com.ibm.team.repository.common.model;

public class Scored implements com.ibm.team.repository.common.query.IScored {
	private com.ibm.team.repository.common.IItemHandle fHandle;
	private Long fScore;

	public com.ibm.team.repository.common.IItemHandle getHandle() {
		return fHandle;
	}

	public void setHandle(com.ibm.team.repository.common.IItemHandle handle) {
		fHandle = handle;
	}

	public Long getScore() {
		return fScore;
	}

	public void setScore(Long score) {
		fScore = score;
	}
}
