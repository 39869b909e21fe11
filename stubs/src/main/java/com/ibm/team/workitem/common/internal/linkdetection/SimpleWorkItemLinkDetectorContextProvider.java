// Stand-in for the host platform's SimpleWorkItemLinkDetectorContextProvider: the base URI and project area that the link detectors work in.
package com.ibm.team.workitem.common.internal.linkdetection;

public class SimpleWorkItemLinkDetectorContextProvider {

	private final java.net.URI fBaseUri;
	private final com.ibm.team.process.common.IProjectAreaHandle fProjectArea;

	public SimpleWorkItemLinkDetectorContextProvider(java.net.URI baseUri, com.ibm.team.process.common.IProjectAreaHandle projectArea) {
		fBaseUri = baseUri;
		fProjectArea = projectArea;
	}

	public java.net.URI getBaseUri() {
		return fBaseUri;
	}

	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}
}
