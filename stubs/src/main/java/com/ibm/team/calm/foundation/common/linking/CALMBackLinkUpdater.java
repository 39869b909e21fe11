// Stand-in for the host platform's CALMBackLinkUpdater: asks link targets to add or remove their back links to an item, over HTTP as OSLC 2.0 JSON (the back links of the targets that the running program serves itself).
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

	/**
	 * Adds or removes the back links: reads each target as OSLC 2.0 JSON and writes back, through an OSLC
	 * partial update, each property of the change's link type (named <link type id>.<end point>) with the
	 * link to the source (titled by the comment) added, or without it. A failure, or a target with no
	 * property of that type to add to, ends the update with an error status, unless problems are ignored.
	 */
	public org.eclipse.core.runtime.IStatus updateBacklinks(com.ibm.team.calm.foundation.common.IHttpClient httpClient, java.util.Collection<BackLinkChange> changes, boolean ignoreProblems) {
		for (BackLinkChange change : changes) {
			boolean add = change.getOperation() == OperationType.ADD, found = false;
			try {
				com.ibm.team.calm.foundation.common.HttpHeaders headers = new com.ibm.team.calm.foundation.common.HttpHeaders();
				headers.addHeader("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
				headers.addHeader("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
				com.ibm.team.repository.common.json.JSONObject target = com.ibm.team.repository.common.json.JSONObject.parse(httpClient.performGet(change.getTargetUri(), headers).getResponseReader());
				for (java.util.Map.Entry<String, Object> property : target.entrySet()) {
					if (!(property.getValue() instanceof java.util.List) || !property.getKey().substring(property.getKey().indexOf(':') + 1).startsWith(change.getLinkTypeId() + '.'))
						continue;
					found = true;
					java.util.List<?> links = (java.util.List<?>) property.getValue();
					com.ibm.team.repository.common.json.JSONArray kept = new com.ibm.team.repository.common.json.JSONArray();
					for (Object link : links)
						if (!(link instanceof java.util.Map && fSourceLocation.equals(((java.util.Map<?, ?>) link).get("rdf:resource")))) //$NON-NLS-1$
							kept.add(link);
					if (add) {
						com.ibm.team.repository.common.json.JSONObject link = new com.ibm.team.repository.common.json.JSONObject();
						link.put("rdf:resource", fSourceLocation); //$NON-NLS-1$
						link.put("dcterms:title", fComment); //$NON-NLS-1$
						kept.add(link);
					} else if (kept.size() == links.size())
						continue;
					com.ibm.team.repository.common.json.JSONObject update = new com.ibm.team.repository.common.json.JSONObject();
					update.put(property.getKey(), kept);
					update.put("oslc:prefixes", target.get("oslc:prefixes")); //$NON-NLS-1$ //$NON-NLS-2$
					String url = change.getTargetUri() + (change.getTargetUri().contains("?") ? '&' : '?') + "oslc.properties=" + java.net.URLEncoder.encode(property.getKey(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
					int status = httpClient.performPut(url, update.serialize(), "application/json", headers).getStatusCode(); //$NON-NLS-1$
					if (status >= 400 && !ignoreProblems)
						return new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "com.ibm.team.calm.foundation", "Back link not changed at " + change.getTargetUri() + ": " + status); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				if (add && !found && !ignoreProblems)
					return new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "com.ibm.team.calm.foundation", "No link of type " + change.getLinkTypeId() + " at " + change.getTargetUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} catch (com.ibm.team.repository.common.TeamRepositoryException | java.io.IOException e) {
				if (!ignoreProblems)
					return new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR, "com.ibm.team.calm.foundation", e.getMessage(), e); //$NON-NLS-1$
			}
		}
		return org.eclipse.core.runtime.Status.OK_STATUS;
	}
}
