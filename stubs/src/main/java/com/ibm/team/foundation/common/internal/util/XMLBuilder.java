// Stand-in for the host platform's XMLBuilder: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.internal.util;

import com.ibm.team.foundation.common.text.XMLString;

public class XMLBuilder {

	public XMLString getXMLString() {
		return null;
	}

	public Object plain(String arg0) {
		return null;
	}

	public void xml(String arg0) {
		}
}
