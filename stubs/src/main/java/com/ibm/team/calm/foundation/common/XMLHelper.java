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

	public void startElement(String nsUri, String localName) {
		startElement(nsUri, localName, NO_ATTRIBUTES);
	}

	public void startElement(String nsUri, String localName, Attributes attributes) {
		try {
			fHandler.startElement(nsUri == null ? "" : nsUri, localName, localName, attributes); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
	}

	public void endElement(String name) {
		endElement("", name); //$NON-NLS-1$
	}

	public void endElement(String nsUri, String localName) {
		try {
			fHandler.endElement(nsUri == null ? "" : nsUri, localName, localName); //$NON-NLS-1$
		} catch (SAXException e) {
			throw new XMLSerializeException(e);
		}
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

	public AttributesImpl createAttribute(Property property, String value) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(property.getNamespaceURI(), property.getName(), property.getName(), "CDATA", value); //$NON-NLS-1$
		return attributes;
	}
}
