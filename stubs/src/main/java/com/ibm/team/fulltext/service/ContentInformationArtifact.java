// Stand-in for the host platform's ContentInformationArtifact: declared from the calls that the work item service makes.
package com.ibm.team.fulltext.service;

public class ContentInformationArtifact {

	/** Whether the full-text index reads content of this kind: the stand-in indexes text only. */
	public static boolean isSupported(com.ibm.team.repository.common.IContent content) {
		return content != null && content.getContentType() != null && content.getContentType().startsWith("text/"); //$NON-NLS-1$
	}
}
