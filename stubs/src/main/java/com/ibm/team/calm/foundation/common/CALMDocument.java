// Stand-in for the host platform's CALMDocument: an XML document, parsed once, asked with XPath
// expressions relative to a node, with the caller's namespace prefixes.
package com.ibm.team.calm.foundation.common;

import java.io.StringReader;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ibm.team.repository.common.TeamRepositoryException;

public class CALMDocument {

	private final Document fDocument;

	public CALMDocument(String xml) throws TeamRepositoryException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			fDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new TeamRepositoryException(e.getMessage());
		}
	}

	public Node getRoot() {
		return fDocument.getDocumentElement();
	}

	/** The text of the first match (empty where none). */
	public String getText(String xpath, Node context, NamespaceContext namespaces) {
		return (String) evaluate(xpath, context, namespaces, XPathConstants.STRING);
	}

	public NodeList getNodes(String xpath, Node context, NamespaceContext namespaces) {
		return (NodeList) evaluate(xpath, context, namespaces, XPathConstants.NODESET);
	}

	private static Object evaluate(String expression, Node context, NamespaceContext namespaces, javax.xml.namespace.QName type) {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(namespaces);
		try {
			return xpath.evaluate(expression, context, type);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(expression, e);
		}
	}
}
