// Stand-in for the host platform's DefaultReferenceDetector: finds item links in wiki text relative to the repository URL.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class DefaultReferenceDetector {

	public DefaultReferenceDetector(java.net.URI repositoryURI, Object context, boolean detectItems) {
	}
}
