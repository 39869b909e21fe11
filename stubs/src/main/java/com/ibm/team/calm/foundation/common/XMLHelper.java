// Stand-in for the host platform's XMLHelper: builds an XML document through a SAX transformer handler of the JDK and serves it as response content.
package com.ibm.team.calm.foundation.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLHelper implements IResponseContent {

	public static class XMLSerializeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public XMLSerializeException(Throwable cause) {
			super(cause);
		}
	}

	public static final Attributes NO_ATTRIBUTES = new AttributesImpl();

	private final ContentType fContentType;
	private final Charset fCharset;
	private final ByteArrayOutputStream fOut = new ByteArrayOutputStream();
	private final TransformerHandler fHandler;

	public XMLHelper(ContentType contentType, Charset charset) {
		fContentType = contentType;
		fCharset = charset;
		try {
			fHandler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
			fHandler.getTransformer().setOutputProperty(OutputKeys.ENCODING, charset.name());
			fHandler.setResult(new StreamResult(fOut));
		} catch (Exception e) {
			throw new XMLSerializeException(e);
		}
	}

	public void startDocument() {
		try {
			fHandler.startDocument();
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
	}

	public void endDocument() {
		try {
			fHandler.endDocument();
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
	}

	public void startElement(String name) {
		startElement("", name, NO_ATTRIBUTES); //$NON-NLS-1$
	}

	public XMLHelper startElement(String nsUri, String localName) {
		startElement(nsUri, localName, NO_ATTRIBUTES);
		return this;
	}

	public void startElement(String nsUri, String localName, Attributes attributes) {
		try {
			fDeclared.push(new java.util.ArrayList<String>());
			if (fDeclared.size() == 1)
				for (String uri : fRootNamespaces)
					qualify(uri, ""); //$NON-NLS-1$
			String qName = qualify(nsUri, localName);
			AttributesImpl qualified = new AttributesImpl();
			for (int i = 0; i < attributes.getLength(); i++) {
				String uri = attributes.getURI(i);
				qualified.addAttribute(uri, attributes.getLocalName(i), uri == null || uri.length() == 0 ? attributes.getQName(i) : qualify(uri, attributes.getLocalName(i)), attributes.getType(i), attributes.getValue(i));
			}
			fHandler.startElement(nsUri == null ? "" : nsUri, localName, qName, qualified); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
	}

	private CustomNamespaceContext fNamespaceContext;
	private final java.util.Map<String, String> fInScope = new java.util.HashMap<String, String>();
	private final java.util.ArrayDeque<java.util.List<String>> fDeclared = new java.util.ArrayDeque<java.util.List<String>>();
	private java.util.List<String> fRootNamespaces = new java.util.ArrayList<String>();

	/** prefix:localName for a namespace, declaring the namespace on the element being started where it is not in scope yet. */
	private String qualify(String nsUri, String localName) throws SAXException {
		if (nsUri == null || nsUri.length() == 0)
			return localName;
		String prefix = fInScope.get(nsUri);
		if (prefix == null) {
			prefix = fNamespaceContext != null ? fNamespaceContext.getPrefix(nsUri) : null;
			if (fNamespaceContext == null) // the usual prefix of a known namespace
				prefix = Namespaces.getNamespaces(nsUri).get(nsUri);
			if (prefix == null || fInScope.containsValue(prefix))
				prefix = "ns" + (fInScope.size() + 1); //$NON-NLS-1$
			fHandler.startPrefixMapping(prefix, nsUri);
			fInScope.put(nsUri, prefix);
			fDeclared.peek().add(nsUri);
		}
		return prefix + ':' + localName;
	}

	public void endElement(String name) {
		endElement("", name); //$NON-NLS-1$
	}

	public XMLHelper endElement(String nsUri, String localName) {
		try {
			String prefix = nsUri == null || nsUri.length() == 0 ? null : fInScope.get(nsUri);
			fHandler.endElement(nsUri == null ? "" : nsUri, localName, prefix == null ? localName : prefix + ':' + localName); //$NON-NLS-1$
			java.util.List<String> declared = fDeclared.isEmpty() ? java.util.Collections.<String> emptyList() : fDeclared.pop();
			for (String uri : declared)
				fHandler.endPrefixMapping(fInScope.remove(uri));
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
		return this;
	}

	public void characters(String value) {
		if (value == null)
			return;
		try {
			fHandler.characters(value.toCharArray(), 0, value.length());
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
	}

	public AttributesImpl createAttribute(String name, String value) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute("", name, name, "CDATA", value); //$NON-NLS-1$ //$NON-NLS-2$
		return attributes;
	}

	public String getString() throws XMLSerializeException {
		return new String(fOut.toByteArray(), fCharset);
	}

	public void write(OutputStream outputStream) throws IOException {
		fOut.writeTo(outputStream);
	}

	public ContentType getContentType() {
		return fContentType;
	}

	public Charset getCharset() {
		return fCharset;
	}
	public void addAttribute(AttributesImpl attributes, String name, String value) {
		attributes.addAttribute("", name, name, "CDATA", value); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String fDefaultNamespaceURI = ""; //$NON-NLS-1$

	/** The namespace of the elements written without one. */
	public void setDefaultNamespaceURI(String nsUri) {
		fDefaultNamespaceURI = nsUri;
	}

	public void startElement(Property property) {
		startElement(property.getNamespaceURI(), property.getName(), NO_ATTRIBUTES);
	}

	public void startElement(Property property, Attributes attributes) {
		startElement(property.getNamespaceURI(), property.getName(), attributes);
	}

	public void endElement(Property property) {
		endElement(property.getNamespaceURI(), property.getName());
	}

	public void addAttribute(AttributesImpl attributes, Property property, String value) {
		attributes.addAttribute(property.getNamespaceURI(), property.getName(), property.getName(), "CDATA", value); //$NON-NLS-1$
	}

	public AttributesImpl createAttribute(Property property, String value) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(property.getNamespaceURI(), property.getName(), property.getName(), "CDATA", value); //$NON-NLS-1$
		return attributes;
	}

	public XMLHelper element(String nsUri, String localName, Attributes attributes) {
		startElement(nsUri, localName, attributes);
		return endElement(nsUri, localName);
	}

	public void element(Property property, Attributes attributes) {
		element(property.getNamespaceURI(), property.getName(), attributes);
	}

	public void textElement(Property property, String text) {
		textElement(property, NO_ATTRIBUTES, text);
	}

	public void textElement(Property property, Attributes attributes, String text) {
		startElement(property, attributes);
		characters(text);
		endElement(property);
	}

	/** Whether the character may stand in an XML 1.0 document. */
	private static boolean isXmlCharacter(int c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
	}

	/** The string with the characters that XML 1.0 does not allow removed. */
	public static String sanitizeXmlString(String value) {
		if (value == null)
			return null;
		StringBuilder b = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); ) {
			int c = value.codePointAt(i);
			if (isXmlCharacter(c))
				b.appendCodePoint(c);
			i += Character.charCount(c);
		}
		return b.toString();
	}

	/**
	 * Replaces a character that XML 1.0 does not allow: the replacement, or null for an allowed one. The
	 * scanners read UTF-16 units, so a surrogate (a half of a character beyond U+FFFF, such as an emoji) is allowed.
	 */
	public static class XmlCharacterRule {

		public XmlCharacterRule() {
		}

		protected String replacement(int c) {
			return isXmlCharacter(c) || Character.isSurrogate((char) c) ? null : ""; //$NON-NLS-1$
		}
	}

	public XMLHelper(ContentType contentType, Charset charset, CustomNamespaceContext namespaceContext) {
		this(contentType, charset);
		fNamespaceContext = namespaceContext;
	}

	/** Declares the namespaces on the root element, so that the whole document uses their prefixes. */
	public void declareNS(String[] nsUris) {
		fRootNamespaces = java.util.Arrays.asList(nsUris);
	}

	public void startElement(String name, Attributes attributes) {
		startElement("", name, attributes); //$NON-NLS-1$
	}

	public XMLHelper textElement(String nsUri, String localName, String text) {
		startElement(nsUri, localName, NO_ATTRIBUTES);
		characters(text);
		return endElement(nsUri, localName);
	}

	public void addAttribute(AttributesImpl attributes, String nsUri, String name, String value) {
		attributes.addAttribute(nsUri, name, name, "CDATA", value); //$NON-NLS-1$
	}

}
