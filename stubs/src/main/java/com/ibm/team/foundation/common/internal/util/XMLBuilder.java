// Stand-in for the host platform's XMLBuilder: builds XML text from plain text (escaped) and XML pieces.
package com.ibm.team.foundation.common.internal.util;

import com.ibm.team.foundation.common.text.XMLString;

public class XMLBuilder {

	private final StringBuilder fBuffer = new StringBuilder();

	public XMLString getXMLString() {
		return XMLString.createFromXMLText(fBuffer.toString());
	}

	/** Appends plain text, escaped as XML. */
	public XMLBuilder plain(String plain) {
		fBuffer.append(XMLString.createFromPlainText(plain).getXMLText());
		return this;
	}

	/** Appends XML text as it is. */
	public XMLBuilder xml(String xml) {
		fBuffer.append(xml);
		return this;
	}

	public XMLBuilder append(XMLString xml) {
		fBuffer.append(xml.getXMLText());
		return this;
	}

	public int length() {
		return fBuffer.length();
	}

	@Override
	public String toString() {
		return fBuffer.toString();
	}
}
