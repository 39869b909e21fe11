/*
 * Parses an XML string once, at construction, into a namespace-aware DOM and answers XPath queries
 * against it as strings. A fixed prefix table lets queries use the dc, oslc_cm, oslc_qm,
 * oslc_disc, rdf, calm and jp prefixes without declaring them. Parse and parser-setup failures
 * reach the caller as DocumentParseException.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CALMDocument {
	
	/**
	 * Resolves the prefixes used in XPath queries; the table is filled once in the constructor and
	 * only read afterwards.
	 */
	private static class NamespaceContextImpl implements NamespaceContext {

		private HashMap<String, String> fNamespaces = new HashMap<String, String>();
		
		public NamespaceContextImpl() {
			fNamespaces.put("dc", "http://purl.org/dc/terms/");
			fNamespaces.put("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
			fNamespaces.put("oslc_qm", "http://open-services.net/xmlns/qm/1.0/");
			fNamespaces.put("oslc_disc", "http://open-services.net/xmlns/discovery/1.0/");
			fNamespaces.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			fNamespaces.put("calm", "http://galbenia.net/xmlns/prod/jazz/calm/1.0/");
			fNamespaces.put("jp", "http://galbenia.net/xmlns/prod/jazz/process/1.0/");
		}
		
		public String getNamespaceURI(String prefix) {
			String ns = fNamespaces.get(prefix);
			if (ns != null) {
				return ns;
			}
			// An unknown prefix maps to the no-namespace URI rather than null, as NamespaceContext
			// requires, so steps with that prefix match only un-namespaced names.
			return XMLConstants.NULL_NS_URI;
		}

		/**
		 * Scans the table linearly; each URI appears once in it, so at most one prefix can match,
		 * and an unknown URI gives null.
		 */
		public String getPrefix(String namespaceURI) {
			Iterator it = fNamespaces.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				if (entry.getValue().equals(namespaceURI)) {
					return (String)entry.getKey();
				}
				
			}
			return null;
		}

		public Iterator getPrefixes(String namespaceURI) {
			return null;
		}
		
	}
	
	/**
	 * Gives callers one checked type for both SAX and parser-configuration failures, with the
	 * original kept as the cause.
	 */
	public static class DocumentParseException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public DocumentParseException(Exception wrapped) {
			super(wrapped);
		}
	}
	
	/**
	 * Both are set in the constructor and then only read by evaluate.
	 */
	private Document fDocument;
	private XPath fXPath;
	
	public CALMDocument(String xmlContent) throws DocumentParseException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, prefixed XPath steps such as rdf:Description would not
			// match the elements' namespace URIs.
			dbf.setNamespaceAware(true);
			// Do not resolve external entities or DTDs from the parsed content
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The input is read as characters through a StringReader, so the text is already
			// decoded and is not re-decoded using the XML prolog's encoding.
			fDocument = db.parse(new InputSource(new StringReader(xmlContent)));
			XPathFactory factory = XPathFactory.newInstance();
			fXPath = factory.newXPath();
			// The context must be installed before any query, or prefixed names in evaluate cannot
			// be resolved.
			fXPath.setNamespaceContext(new NamespaceContextImpl());
		} catch (SAXException e) {
			throw new DocumentParseException(e);
		} catch (ParserConfigurationException e) {
			throw new DocumentParseException(e);
		} catch (IOException e) {
			// Reading from a string is not expected to raise an IOException.
		}
	}
	
	/**
	 * Uses the XPath string conversion: for example "//dc:title" yields the text of the first
	 * matching element in document order, and an empty string when nothing matches.
	 */
	public String evaluate(String xPathQuery) throws XPathExpressionException {
		return fXPath.evaluate(xPathQuery, fDocument);
	}
}
