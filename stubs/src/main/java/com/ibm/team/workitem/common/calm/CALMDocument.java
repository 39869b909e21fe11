// Stand-in for the host platform's CALMDocument: an XML document of another lifecycle tool, parsed once and read with XPath over the OSLC namespace prefixes.
package com.ibm.team.workitem.common.calm;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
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

	private static final Map<String, String> NAMESPACES = new HashMap<String, String>();
	static {
		NAMESPACES.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("dc", "http://purl.org/dc/terms/"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("oslc_cm", "http://open-services.net/xmlns/cm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("oslc_qm", "http://open-services.net/xmlns/qm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("oslc_rm", "http://open-services.net/xmlns/rm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
		NAMESPACES.put("calm", "http://galbenia.net/xmlns/prod/jazz/calm/1.0/"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private final Document fDocument;
	private final XPath fXPath;

	public CALMDocument(String xml) throws TeamRepositoryException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setExpandEntityReferences(false);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			fDocument = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
		fXPath = XPathFactory.newInstance().newXPath();
		fXPath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = NAMESPACES.get(prefix);
				return uri != null ? uri : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
	}

	/** The text of the first node the path selects from the document, or null if none. */
	public String getText(String xpath) throws TeamRepositoryException {
		return getText(xpath, fDocument);
	}

	/** The text of the first node the path selects from the given node, or null if none. */
	public String getText(String xpath, Node context) throws TeamRepositoryException {
		try {
			Node node = (Node) fXPath.evaluate(xpath, context, XPathConstants.NODE);
			return node != null ? node.getTextContent() : null;
		} catch (XPathExpressionException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	public NodeList getNodes(String xpath) throws TeamRepositoryException {
		try {
			return (NodeList) fXPath.evaluate(xpath, fDocument, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}
}
