/*
 * Holds markup that the HTML escaping context passes through unescaped, optionally with a separate
 * plain-text form.
 */
package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.foundation.common.text.XMLString;

public class HTMLAttributeWrapper extends AbstractAttributeWrapper {

	private final String fHTML;
	private String fText;
	
	public HTMLAttributeWrapper(ITemplateEncodingContext encodingContext, XMLString html) {
		super(encodingContext);
		// The XML string is stored as its markup text.
		fHTML = html.getXMLText();
	}

	public HTMLAttributeWrapper(ITemplateEncodingContext encodingContext, String html) {
		super(encodingContext);
		fHTML = html;
	}

	public HTMLAttributeWrapper(ITemplateEncodingContext encodingContext, String html, String text) {
		super(encodingContext);
		fHTML = html;
		// Only this constructor sets the text form; with the other two, getText returns null.
		fText = text;
	}

	public String getRaw() {
		return fHTML;
	}

	public String getText() {
		return fText;
	}
}
