package com.ibm.team.workitem.service.internal.emailtemplates;

import com.ibm.team.foundation.common.text.XMLString;

public class HTMLEscapingContext implements IEscapingContext {

	private static HTMLEscapingContext fInstance;

	/**
	 * @return The singleton instance of the escaping context.
	 */
	public static HTMLEscapingContext getInstance() {
		// Lazy creation is not synchronized, so concurrent first calls may each create an
		// instance.
		if(fInstance == null) fInstance = new HTMLEscapingContext(); 
		return fInstance;
	}

	/**
	 * Private constructor for the singleton nature of this class
	 */
	private HTMLEscapingContext () { /* singleton */
	}

	public String getFormatted(IAttributeWrapper attributeWrapper) {
		if(attributeWrapper instanceof HTMLAttributeWrapper) {
			// HTML wrappers pass through unescaped; every other wrapper's raw text is escaped for
			// HTML.
			return attributeWrapper.getRaw(); // this is already html
		} else {
			return XMLString.createFromPlainText(attributeWrapper.getRaw()).getXMLText(); // escape to display as is in html
		}
	}
}
