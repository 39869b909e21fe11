// Stand-in for the host platform's Transformer: renders wiki text as HTML (the stand-in escapes the text and keeps its line breaks).
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class Transformer {

	/** The options that leave out markup that could run script. */
	public static final int SAFE_OPTIONS = 1;

	private DefaultReferenceDetector fItemReferenceDetector;
	private WorkItemAttachmentReferenceTransformer fReferenceTransformer;
	private AuditableCommonVariableResolver fVariableResolver;

	public void setItemReferenceDetector(DefaultReferenceDetector detector) {
		fItemReferenceDetector = detector;
	}

	public void setReferenceTransformer(WorkItemAttachmentReferenceTransformer transformer) {
		fReferenceTransformer = transformer;
	}

	public void setVariableResolver(AuditableCommonVariableResolver resolver) {
		fVariableResolver = resolver;
	}

	/** The wiki text rendered as HTML; the stand-in renders no markup: it escapes the text and keeps its line breaks. */
	public String transform(String wikiSource, int options) {
		return com.ibm.team.foundation.common.text.XMLString.createFromPlainText(wikiSource).getXMLText().replace("\n", "<br/>"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
