// Stand-in for the host platform's AbstractModel: declared from the calls that the work item service makes.
package com.ibm.team.process.internal.common.model;

public abstract class AbstractModel {

	public static String serializeDocument(String arg0) {
		return null;
	}

	/** The document as XML text, with its declaration. */
	public static String serializeDocument(org.w3c.dom.Document document) throws javax.xml.transform.TransformerException, java.io.IOException {
		java.io.StringWriter writer = new java.io.StringWriter();
		javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(writer));
		return writer.toString();
	}
}
