package com.ibm.team.workitem.service.internal.importer.util;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.SecureDocumentBuilderFactory;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the XML documents that the OSLC client receives: parses them namespace aware and
 * looks up child element values by namespace and local name.
 */
public class XMLHelper {

	private XMLHelper() {
	}

	public static Document createDocument(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		// A new factory and builder for each call, so callers share no parser state.
		DocumentBuilderFactory factory = SecureDocumentBuilderFactory.newInstance();
		// Required: without namespace awareness, nodes get no namespace URI or local name and
		// getElementsByTagNameNS finds nothing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(inputStream);
	}

	public static String getTextContent(Element element, Property property) {
		return getTextContent(element, property.getNamespaceURI(), property.getName());
	}

	/**
	 * Returns the text of the first descendant with the given name, or <code>null</code> if
	 * there is none.
	 */
	public static String getTextContent(Element element, String nsUri, String localName) {
		Element child = getFirstElement(element, nsUri, localName);
		return child != null ? child.getTextContent() : null;
	}

	/**
	 * Returns the rdf:resource reference of the first descendant with the given name, or
	 * <code>null</code> if there is none.
	 */
	public static String getRDFResource(Element element, Property property) {
		Element child = getFirstElement(element, property.getNamespaceURI(), property.getName());
		// An empty string, not null, when the element exists without rdf:resource.
		return child != null ? child.getAttributeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName()) : null;
	}

	private static Element getFirstElement(Element element, String nsUri, String localName) {
		// This searches all descendants in document order, not only direct children, so a nested
		// element of the same name can come first.
		NodeList elements = element.getElementsByTagNameNS(nsUri, localName);
		return elements.getLength() > 0 ? (Element) elements.item(0) : null;
	}
}
