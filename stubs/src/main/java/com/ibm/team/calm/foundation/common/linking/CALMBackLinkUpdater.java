// Stand-in for the host platform's CALMBackLinkUpdater: asks remote link targets to add or remove their back links to an item (no remote servers here: nothing is sent).
package com.ibm.team.calm.foundation.common.linking;

public class CALMBackLinkUpdater {

	/** Whether a back link is added or removed. */
	public enum OperationType {
		ADD, REMOVE
	}

	/** One back link to add to or remove from the resource at the target URI. */
	public static class BackLinkChange {
		private final String fTargetUri;
		private final String fLinkTypeId;
		private final OperationType fOperation;

		public BackLinkChange(String targetUri, String linkTypeId, OperationType operation) {
			fTargetUri = targetUri;
			fLinkTypeId = linkTypeId;
			fOperation = operation;
		}

		public String getTargetUri() {
			return fTargetUri;
		}

		public String getLinkTypeId() {
			return fLinkTypeId;
		}

		public OperationType getOperation() {
			return fOperation;
		}
	}

	private final String fSourceLocation;
	private final String fComment;

	public CALMBackLinkUpdater(String sourceLocation, String comment) {
		fSourceLocation = sourceLocation;
		fComment = comment;
	}

	/** Sends the changes; there are no remote servers here, so each answers OK. */
	public org.eclipse.core.runtime.IStatus updateBacklinks(com.ibm.team.calm.foundation.common.IHttpClient httpClient, java.util.Collection<BackLinkChange> changes, boolean ignoreProblems) {
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}
}
