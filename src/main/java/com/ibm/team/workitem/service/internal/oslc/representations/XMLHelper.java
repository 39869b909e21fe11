package com.ibm.team.workitem.service.internal.oslc.representations;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.IResponseContent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A helper that allows to build XML documents with SAX, while
 * taking care of initialization and cleanup steps.
 * 
 * An XMLHelper instance holds an XML document under construction.
 */
public class XMLHelper implements IResponseContent {

	/**
	 * Passed as namespace URI and type for unqualified elements and attributes, meaning no
	 * namespace and no declared type.
	 */
	public static final String EMPTY = "";  //$NON-NLS-1$
	/**
	 * A single shared instance, never added to here; it must not be mutated or every element
	 * without attributes would pick up its attributes.
	 */
	public static final Attributes NO_ATTRIBUTES = new AttributesImpl();
	
	//Estimation of generated document size
	private static final int EXPECTED_SIZE = 8*1024;

	private final TransformerHandler fHandler;

	private final OutputStreamWriter fWriter;
	private final ByteArrayOutputStream fOutputStream;

	private final Map<String /*Namespace URI*/, String /*Prefix*/> fNamespaces = new HashMap<String, String>();
	private final ContentType fContentType;
	private final Charset fCharset;
	
	/**
	 * Initializes an XMLHelper with content type and charset only.
	 *
	 * @param contentType the MIME type, not null
	 * @param charset the character enconding, not null
	 * @throws TransformerConfigurationException if there is a failure to initialize the XML generation framework
	 */
	public XMLHelper(ContentType contentType, Charset charset) throws TransformerConfigurationException {
		
		fContentType = contentType;
		fCharset = charset;
		
		// The whole document is held in memory; write and getString read it only after endDocument
		// has flushed the writer.
		fOutputStream     = new ByteArrayOutputStream(EXPECTED_SIZE);
		// Output passes through a buffer and a writer, so bytes reach fOutputStream only after a
		// flush or close, which endDocument does.
		final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fOutputStream);
		fWriter = new OutputStreamWriter(bufferedOutputStream, charset);
		final StreamResult result = new StreamResult(fWriter);
		
		SAXTransformerFactory tf = (SAXTransformerFactory)SAXTransformerFactory.newInstance();
		fHandler = tf.newTransformerHandler();
		 
		final Transformer transformer = fHandler.getTransformer();
		// Sets the declared XML encoding to the writer's charset so the header matches the bytes
		// actually produced.
		transformer.setOutputProperty(OutputKeys.ENCODING, charset.name());
		transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
		// The result must be set before startDocument is called on the handler.
		fHandler.setResult(result);
	}
	
	/**
	 * Initializes and XMLHelper with content type, charset, and namespaces to export.
	 * This helper class will not generate XML namespace related attributes in the document body
	 * so these types of attributes have to be part of the element's attributes in the 
	 * SAX parser call sequence.
	 * 
	 * @param contentType the MIME type, not null
	 * @param charset the character enconding, not null
	 * @param namespaces the namespaces to export, if null then use the other initializer
	 * @throws TransformerConfigurationException if there is a failure to initialize the XML generation framework
	 */
	public XMLHelper(ContentType contentType, Charset charset, Map<String, String> namespaces) throws TransformerConfigurationException {
		this(contentType, charset);
		// The map holds namespace URI to prefix; a null map here throws, so use the two-argument
		// constructor instead.
		fNamespaces.putAll(namespaces);
	}
	
	/**
	 * Defines the specified namespace URI as being the default namespace within the XML document.
	 * @param nsUri the namespace URI to use as the default
	 */
	public void setDefaultNamespaceURI(String nsUri) {
		// An empty prefix makes qualify return the bare local name, so elements in this namespace
		// are written without a prefix.
		fNamespaces.put(nsUri, ""); //$NON-NLS-1$
	}
	
	/**
	 * Gives raw SAX access; events sent directly bypass the prefix lookup done by the helpers
	 * here.
	 */
	public TransformerHandler getHandler() {
		return fHandler;
	}

	/**
	 * Starts the XML document and declares the prefix mappings of all known namespaces.
	 */
	public void startDocument() throws SAXException {
		
		// Prefix mappings are declared only here, so namespaces added after startDocument are used
		// by qualify but never declared.
		fHandler.startDocument();
		
		for(final Map.Entry<String, String> entry : fNamespaces.entrySet()) {
			fHandler.startPrefixMapping(entry.getValue(), entry.getKey());
		}
		
	}
	
	public void endDocument() throws SAXException {
		fHandler.endDocument();
		// Closing the writer flushes its buffers into fOutputStream; before this call write may
		// send an incomplete document.
		StreamUtils.silentClose(fWriter);
	}
	
	/**
	 * Writes an element with no namespace, using the name as given as the qualified name.
	 */
	public void startElement(String name, Attributes attrs) throws SAXException {
		fHandler.startElement(EMPTY, EMPTY, name, attrs);
	}
	
	public void startElement(String name) throws SAXException {
		fHandler.startElement(EMPTY, EMPTY, name, NO_ATTRIBUTES);
	}
	
	/**
	 * Creates a new start element event
	 * @param nsUri the namespace URI of the element, or null if there is no namespect or the namespace is the default containing namespace
	 * @param localName the local name of the element without a namespace prefix
	 */
	public void startElement(String nsUri, String localName) throws SAXException {
		startElement(nsUri, localName, NO_ATTRIBUTES);
	}
	
	/**
	 * Creates a new start element event
	 * @param nsUri the namespace URI of the element, or null if there is no namespace or the namespace is the default containing namespace
	 * @param localName the local name of the element without a namespace prefix
	 * @param attrs the attributes of the element, or null if no attribute need to be defined
	 */
	public void startElement(String nsUri, String localName,
			Attributes attrs) throws SAXException {
		// A null URI falls back to the unqualified form; qualify would otherwise throw, because
		// null is never a mapped key.
		if(nsUri == null) {
			startElement(localName,attrs);
		} else {
			final String qName = qualify(nsUri, localName);
			fHandler.startElement(nsUri, localName, qName, attrs);
		}
	}
	
	/**
	 * Writes the specified element without content, outputting the start
	 * element event directly followed by the end element event.
	 */
	public void element(String nsUri, String localName, Attributes attributes)
			throws SAXException {
		// Unlike startElement, a null URI is not treated as no namespace here; it goes to qualify
		// and throws unless mapped.
		final String qName = qualify(nsUri, localName);
		fHandler.startElement(nsUri, localName, qName, attributes); 
		fHandler.endElement(nsUri, localName, qName);
	}
	
	/**
	 * Writes the specified element outputting the start element event,
	 * characters associated to the element and then the end element event.
	 * @param text the content value of the specified element
	 */
	public void textElement(String nsUri, String localName, Attributes attributes, String text)
			throws SAXException {
		// Like element, this requires nsUri to be declared; a null text gives an empty element.
		final String qName = qualify(nsUri, localName);
		fHandler.startElement(nsUri, localName, qName, attributes);
		characters(text);
		fHandler.endElement(nsUri, localName, qName);
	}
	
	public void endElement(String name) throws SAXException {
		fHandler.endElement(EMPTY, EMPTY, name);
	}
	
	/**
	 * Ends the specified namespace defined element with the specified local name
	 * @param nsUri the namespace URI of the element, or null if there is no namespace or the namespace is the default containing namespace
	 * @param name the local name of the element without a namespace prefix
	 */
	public void endElement(String nsUri, String name)
			throws SAXException {
		// Must use the same URI as the matching startElement so the qualified end name matches the
		// start name.
		if(nsUri == null) {
			endElement(name);
		} else {
			final String qName = qualify(nsUri, name);
			fHandler.endElement(nsUri, name, qName);
		}
	}
	
	/**
	 * Generates a SAX call to send the characters() event.
	 * @param value the characters, if null nothing is sent
	 */
	public void characters(String value) throws SAXException {
		if (value != null) 
			fHandler.characters(value.toCharArray(), 0, value.length());
	}
	
	/**
	 * Creates a new attribute set with the given namespace URI, local name and value.
	 * @param nsUri the namespace URI of the attribute, or null if there is no namespace or the namespace is the default containing namespace
	 * @param localName the local name of the attribute name without a namespace prefix
	 * @param value the value of the attribute
	 * @return the attribute set, never null
	 */
	public AttributesImpl createAttribute(String nsUri, String localName, String value) {
		AttributesImpl attributes = new AttributesImpl();
		addAttribute(attributes, nsUri, localName, value);
		return attributes;
	}
	
	/**
	 * Creates a new attribute set with the given local name and value.
	 * @param localName the local name of the attribute name without a namespace prefix
	 * @param value the value of the attribute
	 * @return the attribute set, never null
	 */
	public AttributesImpl createAttribute(String localName, String value) {
		AttributesImpl attributes = new AttributesImpl();
		attributes.addAttribute(EMPTY, EMPTY, localName, EMPTY, value);
		return attributes;
	}
	
	/**
	 * Adds the specified attribute append it in the collection of attributes.
	 * @param nsUri the namespace URI of the attribute, or null if there is no namespace or the namespace is the default containing namespace
	 * @param localName the local name of the attribute name without a namespace prefix
	 * @param value the value of the attribute
	 */
	public void addAttribute(AttributesImpl attributes, String nsUri, String localName, String value) {
		if(nsUri == null) {
			addAttribute(attributes, localName, value);
			return;
		}
		final String qName = qualify(nsUri, localName);
		// An empty type is given where SAX expects an attribute type such as CDATA; the serializer
		// writes only the name and value.
		attributes.addAttribute(nsUri, localName, qName, EMPTY/*type of the attribute*/, value);
	}
	
	/**
	 * Adds the specified attribute append it in the collection of attributes.
	 * @param localName the local name of the attribute name without a namespace prefix
	 * @param value the value of the attribute
	 */
	public void addAttribute(AttributesImpl attributes, String localName, String value) {
		attributes.addAttribute(EMPTY, EMPTY, localName, EMPTY, value);
	}
	
	@Override
	public Charset getCharset() {
		return fCharset;
	}

	@Override
	public ContentType getContentType() {
		return fContentType;
	}

	/**
	 * Writes the content of this object in the specified stream
	 * @param outputStream the stream that will receive the content
	 * @throws IOException if there is a problem generating the contents to the stream
	 */
	@Override
	public void write(OutputStream outputStream) throws IOException {
		// fOutputStream is final and set in the constructor, so this is always true; the bytes are
		// copied without consuming the buffer.
		if(fOutputStream != null) {
			fOutputStream.writeTo(outputStream);
		}
	}
	
	/**
	 * Converts the body of content into its string representation.
	 *
	 * @return the response body as a string, never null
	 * @exception UnsupportedEncodingException if the client uses an invalid charset
	 */
	public String getString() throws UnsupportedEncodingException {
		// Decodes with the charset name, so it matches the bytes only after endDocument has
		// flushed the writer.
		return fOutputStream.toString(fCharset.toString());
	}
	
	/**
	 * Maps a declared namespace URI to "prefix:localName", or to the bare local name for the
	 * default namespace. An undeclared URI throws IllegalStateException.
	 */
	private String qualify(String nsUri, String localName) {
		final String prefix = fNamespaces.get(nsUri);
		if(prefix == null) {
			throw new IllegalStateException(NLS.bind(Messages.getString("XMLHelper.UNDECLARED_NS_URI"), nsUri, new Object[0])); //$NON-NLS-1$
		}
		if(prefix.length() == 0) {
			return localName;
		} else {
			return String.format("%s:%s", prefix, localName); //$NON-NLS-1$
		}
	}
}
