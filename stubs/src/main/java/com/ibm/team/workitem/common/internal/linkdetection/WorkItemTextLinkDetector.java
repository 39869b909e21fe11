// Stand-in for the host platform's WorkItemTextLinkDetector: finds work item references ("<type name> <id>", with the type names that the server helper gives for the context's project area) in text.
package com.ibm.team.workitem.common.internal.linkdetection;

import java.net.URI;
import java.util.regex.Pattern;

public class WorkItemTextLinkDetector extends com.ibm.team.foundation.common.TextLinkDetector {

	private static ILinkDetectorHelper fgHelper;

	private SimpleWorkItemLinkDetectorContextProvider fContext;

	public static void setServerHelper(ILinkDetectorHelper helper) {
		fgHelper = helper;
	}

	@Override
	public void setContext(Object context) {
		fContext = context instanceof SimpleWorkItemLinkDetectorContextProvider ? (SimpleWorkItemLinkDetectorContextProvider) context : null;
	}

	/** A type name of the context's project area (of every project area without a context), white space and the work item id. */
	protected Pattern getPattern() {
		StringBuilder names = new StringBuilder();
		if (fgHelper != null)
			for (String name : fgHelper.getAllTypeNames(fContext != null ? fContext.getProjectArea() : null))
				names.append(names.length() > 0 ? "|" : "").append(Pattern.quote(name)); //$NON-NLS-1$ //$NON-NLS-2$
		return Pattern.compile(names.length() == 0 ? "(?!)" : "\\b(?:" + names + ")\\s+\\d+\\b", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The work item's location by id, under the repository of the context's base URI where there is one. */
	protected URI toURI(String text) {
		String base = fContext == null || fContext.getBaseUri() == null ? "" : fContext.getBaseUri().toString(); //$NON-NLS-1$
		int resource = base.indexOf("resource/"); //$NON-NLS-1$
		base = resource >= 0 ? base.substring(0, resource) : base.isEmpty() || base.endsWith("/") ? base : base + '/'; //$NON-NLS-1$
		return URI.create(base + "resource/itemName/com.ibm.team.workitem.WorkItem/" + text.replaceAll("^.*\\D", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** What the link detectors ask of the server: the names that they look for, by project area. */
	public interface ILinkDetectorHelper {
		java.util.Collection<String> getAllTypeNames(com.ibm.team.process.common.IProjectAreaHandle handle);

		java.util.Collection<String> getAttachmentNames(com.ibm.team.process.common.IProjectAreaHandle handle);

		java.util.Collection<String> getComments(com.ibm.team.process.common.IProjectAreaHandle handle);

		boolean isManaged(com.ibm.team.process.common.IProjectAreaHandle handle);
	}
}
