// Stand-in for the host platform's SimpleWorkItemLinkDetectorContextProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.linkdetection;

public class SimpleWorkItemLinkDetectorContextProvider {

	private final java.net.URI fBaseUri;
	private final com.ibm.team.process.common.IProjectAreaHandle fProjectArea;

	public SimpleWorkItemLinkDetectorContextProvider(java.net.URI baseUri, com.ibm.team.process.common.IProjectAreaHandle projectArea) {
		fBaseUri = baseUri;
		fProjectArea = projectArea;
	}
}
