/*
 * Base for hover HTML representations that supplies a script snippet which reports the rendered
 * page height to the parent window, so an embedding frame can resize to fit. The MarkupBuilder
 * overload builds the snippet in a StringBuilder and passes it on as raw markup.
 */
package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceRequest;
import com.ibm.team.workitem.service.internal.preview.presentations.MarkupBuilder;

public abstract class AbstractHoverHTMLRepresentation extends AbstractResourceRepresentation {

	public AbstractHoverHTMLRepresentation(IResource resource, IResourceRequest request, ContentType contentType, String baseURL) {
		super(resource, request, contentType, baseURL);
	}

	/**
	 * Builds the snippet as text first and then inserts it unchanged through the builder's xml
	 * method.
	 */
	protected void createResizeHandler(MarkupBuilder buffer) {
		StringBuilder builder = new StringBuilder();
		createResizeHandler(builder);
		buffer.xml(builder.toString());
	}

	/**
	 * Appends a script include followed by the definition of handleSize; the snippet defines that
	 * function but never calls it.
	 */
	protected void createResizeHandler(StringBuilder buffer) {

		// This relative path is resolved against the URL of the page the snippet lands in.
		final String jsPath = "../../../web/jazz.util/iframe.js";

		buffer.append(new StringBuilder("\n<script src=\"").append(jsPath).append("\"></script>\n").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		buffer.append("\n<script type=\"text/javascript\">\n");  //$NON-NLS-1$
		buffer.append("function handleSize() {\n"); //$NON-NLS-1$
		// The guard skips posting where postMessage or a parent window is missing.
		buffer.append("  if (window.postMessage && window.parent) {\n"); //$NON-NLS-1$
		buffer.append("    var newPreviewHeight = jazz.util.iframe.getDocumentHeight();\n"); //$NON-NLS-1$
		// The same height is sent twice under two prefixes, e.g. "oslc-preview-height:480" and
		// "jazz-compact-rendering-preview-height:480", both with the target origin "*".
		buffer.append("    var resizeMessage = \"oslc-preview-height:\" + newPreviewHeight;\n"); //$NON-NLS-1$
		buffer.append("    window.parent.postMessage(resizeMessage, \"*\");\n"); //$NON-NLS-1$
		buffer.append("    resizeMessage = \"jazz-compact-rendering-preview-height:\" + newPreviewHeight;\n"); //$NON-NLS-1$
		buffer.append("    window.parent.postMessage(resizeMessage, \"*\");\n"); //$NON-NLS-1$
		buffer.append("  }\n"); //$NON-NLS-1$

		buffer.append("}\n"); //$NON-NLS-1$

		buffer.append("</script>\n");  //$NON-NLS-1$
	}

}
