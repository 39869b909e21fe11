// Stand-in for the host platform's DefaultReferenceDetector: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class DefaultReferenceDetector {

	public DefaultReferenceDetector(java.net.URI repositoryURI, Object context, boolean detectItems) {
	}
}
