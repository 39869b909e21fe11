// Stand-in for the host platform's HTMLHandler: receives the text and the links of an HTML fragment from XMLConverter.parseHTML.
package com.ibm.team.foundation.common.text;

public abstract class HTMLHandler {

	/** A link (an a element with an href) begins. */
	public void beginReference(CharSequence reference) {
	}

	/** Text, its entities resolved. */
	public void text(CharSequence text) {
	}

	/** The link begun last ends. */
	public void endReference() {
	}
}
