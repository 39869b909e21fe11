// Stand-in for the host platform's AtUserLinkDetector: finds @user mentions in text; each stands for the contributor of that user id.
package com.ibm.team.workitem.common.internal.linkdetection;

public abstract class AtUserLinkDetector extends com.ibm.team.foundation.common.TextLinkDetector {

	/** An @ (not inside a word or mail address) and a user id. */
	private static final java.util.regex.Pattern AT_USER = java.util.regex.Pattern.compile("(?<![\\w.@])@([A-Za-z0-9_][\\w.-]*[\\w])"); //$NON-NLS-1$

	protected java.util.regex.Pattern getPattern() {
		return AT_USER;
	}

	/** The @user links in the text. */
	public java.util.List<com.ibm.team.foundation.common.DetectedTextLink> match(String text) {
		java.util.List<com.ibm.team.foundation.common.DetectedTextLink> result = new java.util.ArrayList<com.ibm.team.foundation.common.DetectedTextLink>();
		java.util.regex.Matcher m = AT_USER.matcher(text == null ? "" : text); //$NON-NLS-1$
		while (m.find())
			result.add(new DetectedAtUserLink(m.start(), m.end() - m.start(), m.group()));
		return result;
	}

	/** A detected link to a user, written as @ and the user id. */
	public static class DetectedAtUserLink extends com.ibm.team.foundation.common.DetectedTextLink {
		public DetectedAtUserLink(int offset, int length, String text) {
			super(offset, length, text);
		}

		/** The location of the contributor by user id (resource/itemName/com.ibm.team.repository.Contributor/<user id>). */
		public java.util.List<java.net.URI> createURIs() {
			return java.util.Collections.singletonList(java.net.URI.create("resource/itemName/com.ibm.team.repository.Contributor/" + getText().substring(1))); //$NON-NLS-1$
		}
	}
}
