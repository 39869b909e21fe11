// Stand-in for the host platform's XMLConverter: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.text;

public abstract class XMLConverter {

	public Object parseHTML(XMLString arg0, HTMLHandler arg1) {
		return null;
	}
}
