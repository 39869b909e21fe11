/*
 * Serializes a resource to XML once, in memory, and later copies the stored bytes to a caller's
 * stream. resolve connects a SAX TransformerHandler to a buffered writer over a byte array. It
 * runs the subclass's createXMLRepresentation between startDocument and endDocument and keeps the
 * bytes only if every step succeeds, so render writes output only after a successful resolve. The
 * helpers pass an empty namespace URI and local name, so elements and attributes are named by
 * qualified name alone.
 */
package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractXMLResourceRepresentation extends
		AbstractResourceRepresentation {

	/**
	 * Initial byte capacity of the buffer; larger documents still fit because the buffer grows.
	 */
	private final static int EXPECTED_SIZE = 8192; //8K
	protected final static String EMPTY =  ""; //$NON-NLS-1$
	/**
	 * Null until a resolve succeeds; render writes nothing while it is null.
	 */
	private ByteArrayOutputStream fByteArrayOutputStream;
	private final static Attributes NO_ATTRIBUTES = new AttributesImpl();

	public AbstractXMLResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
		super(resource, request, baseURL);
	}
	
	public boolean hasContent() {
		return true;
	}

	protected abstract void createXMLRepresentation(TransformerHandler hdlr) throws TeamRepositoryException, BadRequestException, SAXException;
	
	@Override
	public IResourceRepresentation resolve() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(EXPECTED_SIZE);
			BufferedOutputStream wrappingStream = new BufferedOutputStream(bos);
			OutputStreamWriter osw = new OutputStreamWriter(wrappingStream, getCharset());
			StreamResult serviceRequestResult = new StreamResult(osw);
			SAXTransformerFactory tf =(SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler hdlr = tf.newTransformerHandler();
			Transformer serializer = hdlr.getTransformer();
			// The writer and the serializer's declared encoding use the same charset, so the XML
			// declaration names the encoding the bytes are actually written in.
			serializer.setOutputProperty(OutputKeys.ENCODING, getCharset().name());
			hdlr.setResult(serviceRequestResult);
			hdlr.startDocument();
			createXMLRepresentation(hdlr);
			hdlr.endDocument();
			// Flushing and closing moves any text still held in the writer and the buffered stream
			// into the byte array before the array is stored.
			osw.flush();
			osw.close();
			fByteArrayOutputStream = bos;
			return this;
		} catch (Exception e) {
			return getErrorRepresentation(e);
		}
	}
	
	public void render(OutputStream os) throws IOException  {
		if (fByteArrayOutputStream != null) {
			fByteArrayOutputStream.writeTo(os);
		}
	}

	protected void startElement(TransformerHandler hdlr,
			String elementName, Attributes attrs) throws SAXException {
		hdlr.startElement(EMPTY, EMPTY, elementName, attrs);
	}

	protected void startElement(TransformerHandler hdlr,
			String elementName) throws SAXException {
		hdlr.startElement(EMPTY, EMPTY, elementName, NO_ATTRIBUTES);
	}

	protected void endElement(TransformerHandler hdlr,
			String elementName) throws SAXException {
		hdlr.endElement(EMPTY, EMPTY, elementName);
	}

	protected void characters(TransformerHandler hdlr,
			String content) throws SAXException {
		// Null content emits no character event instead of failing.
		if (content != null) {
			hdlr.characters(content.toCharArray(), 0 /*start*/, content.length() /*length*/);
		}
	}

	/**
	 * Returns a new list with one attribute whose namespace, local name and type are empty;
	 * addAttribute can append more to it.
	 */
	protected AttributesImpl createAttribute(String attributeName, String attributeValue) {
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute(EMPTY, EMPTY, attributeName, EMPTY /*type*/, attributeValue);
		return attrs;
	}

	protected void addAttribute(AttributesImpl attrs, String attributeName, String attributeValue) {
		String attrEmptyULI = EMPTY;
		String attrEmptyQName = EMPTY;
		attrs.addAttribute(attrEmptyULI, attrEmptyQName, attributeName, EMPTY /*type*/, attributeValue);
	}
}
