// Stand-in for the host platform's TemplatePart: the text of one e-mail template part, and its parsed form once parsed.
package com.ibm.team.workitem.common.internal.emailtemplates;

public class TemplatePart {

	private final String fContent;
	private Object fData;

	public TemplatePart(String content) {
		fContent = content;
	}

	/** The parsed form of the content, kept by the engine once parsed. */
	public Object getData() {
		return fData;
	}

	public void setData(Object data) {
		fData = data;
	}

	public String getContent() {
		return fContent;
	}
}
