/*
 * Wraps a SAX TransformerHandler that serializes element events as XML into an in-memory byte
 * buffer, using the given charset. Callers call startDocument, then balanced startElement,
 * endElement and characters calls, then endDocument. endDocument closes the writer, which flushes
 * the buffered writer and stream into the byte buffer, so render should follow it. Elements and
 * attributes are identified only by local or qualified name.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.workitem.common.internal.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLHelper {
	public static final String EMPTY = "";
	
	/**
	 * Initial capacity of the in-memory buffer, 8192 bytes; the buffer grows as needed.
	 */
	private static final int EXPECTED_SIZE = 8 * 1024;
	
	/**
	 * Shared empty attribute list for elements that have no attributes.
	 */
	private static final Attributes NO_ATTRIBUTES = new AttributesImpl();
	
	private TransformerHandler fHandler;

	private OutputStreamWriter fWriter;
	
	/**
	 * The output stream for generated XML file resources.
	 */
	private ByteArrayOutputStream fOutputStream = new ByteArrayOutputStream(EXPECTED_SIZE);
	
	
	public XMLHelper(Charset charset) throws TransformerConfigurationException {
		// Both the writer and the BufferedOutputStream buffer their data, so bytes reach
		// fOutputStream only when flushed or closed.
		BufferedOutputStream outputStream = new BufferedOutputStream(fOutputStream);
		fWriter = new OutputStreamWriter(outputStream, charset);
		StreamResult result = new StreamResult(fWriter);
		SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory
				.newInstance();
		fHandler = factory.newTransformerHandler();
		Transformer transformer = fHandler.getTransformer();
		// The output encoding property is set to the writer's charset so the declared encoding
		// matches the bytes actually written.
		transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
		fHandler.setResult(result);
	}

	public TransformerHandler getHandler() {
		return fHandler;
	}

	public void startDocument() throws SAXException {
		fHandler.startDocument();
	}

	public void endDocument() throws SAXException {
		fHandler.endDocument();
		StreamUtils.silentClose(fWriter);
	}
	
	public void render(OutputStream outputStream) throws IOException {
		// Copies the whole buffer and can be called more than once.
		if(fOutputStream != null)
			fOutputStream.writeTo(outputStream);
	}
	
	public void startElement(String localName, Attributes attributes) throws SAXException {
		fHandler.startElement(EMPTY, EMPTY, localName, attributes);
	}

	public void startElement(String localName) throws SAXException {
		fHandler.startElement(EMPTY, EMPTY, localName, NO_ATTRIBUTES);
	}
	
	public void endElement(String localName) throws SAXException {
		fHandler.endElement(EMPTY, EMPTY, localName);
	}

	public void characters(String characters) throws SAXException {
		// Null text is skipped instead of being written.
		if (characters != null) {
			fHandler.characters(characters.toCharArray(), 0, characters.length());
		}
	}

	public static AttributesImpl createAttribute(String name, String value) {
		AttributesImpl attributes =  new AttributesImpl();
		// Adds a single attribute by qualified name only, with no namespace or type.
		attributes.addAttribute(EMPTY, EMPTY, name, EMPTY, value);
		return attributes;
	}
	
	public static void addAttribute(AttributesImpl attributes, String attributeName, String value) {
		attributes.addAttribute(EMPTY, EMPTY, attributeName, EMPTY, value);
	}
}
