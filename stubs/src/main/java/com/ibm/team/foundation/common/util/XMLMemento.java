// Stand-in for the host platform's XMLMemento: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.util;

public class XMLMemento {
	public static XMLMemento createReadRoot(java.io.StringReader arg0) { return null; }
	public IMemento[] getChildren() { return null; }
	public String asXMLString() { return null; }

	public String getDocument() {
		return null;
	}
}
