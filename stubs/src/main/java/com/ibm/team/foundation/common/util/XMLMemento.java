// Stand-in for the host platform's XMLMemento: an IMemento over a W3C DOM element, read from and written as XML text.
package com.ibm.team.foundation.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class XMLMemento implements IMemento {

	private final Document fDocument;
	private final Element fElement;

	public XMLMemento(Document document, Element element) {
		fDocument = document;
		fElement = element;
	}

	public static XMLMemento createReadRoot(java.io.Reader arg0) throws CoreException {
		return read(new InputSource(arg0));
	}

	public static XMLMemento createReadRoot(InputStream input) throws CoreException {
		return read(new InputSource(input));
	}

	private static XMLMemento read(InputSource source) throws CoreException {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
			return new XMLMemento(document, document.getDocumentElement());
		} catch (Exception e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.foundation.common", e.getMessage(), e)); //$NON-NLS-1$
		}
	}

	public static XMLMemento createWriteRoot(String type) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = document.createElement(type);
			document.appendChild(element);
			return new XMLMemento(document, element);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public IMemento[] getChildren() {
		return children(null);
	}

	public IMemento[] getChildren(String type) {
		return children(type);
	}

	private IMemento[] children(String type) {
		List<IMemento> result = new ArrayList<IMemento>();
		for (Node node = fElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (type == null || type.equals(node.getNodeName())))
				result.add(new XMLMemento(fDocument, (Element) node));
		}
		return result.toArray(new IMemento[result.size()]);
	}

	public IMemento getChild(String type) {
		IMemento[] children = children(type);
		return children.length == 0 ? null : children[0];
	}

	public IMemento createChild(String type) {
		Element child = fDocument.createElement(type);
		fElement.appendChild(child);
		return new XMLMemento(fDocument, child);
	}

	public String getType() {
		return fElement.getNodeName();
	}

	public String getString(String key) {
		return fElement.hasAttribute(key) ? fElement.getAttribute(key) : null;
	}

	public Boolean getBoolean(String key) {
		String value = getString(key);
		return value == null ? null : Boolean.valueOf(value);
	}

	public void putString(String key, String value) {
		if (value != null)
			fElement.setAttribute(key, value);
	}

	public void putBoolean(String key, boolean value) {
		fElement.setAttribute(key, String.valueOf(value));
	}

	public String getTextData() {
		for (Node node = fElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Text)
				return node.getNodeValue();
		}
		return null;
	}

	/** Replaces the element's text. */
	public void putTextData(String data) {
		for (Node node = fElement.getFirstChild(); node != null;) {
			Node next = node.getNextSibling();
			if (node instanceof Text)
				fElement.removeChild(node);
			node = next;
		}
		fElement.appendChild(fDocument.createTextNode(data));
	}

	public void save(Writer writer) throws IOException {
		try {
			javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			transformer.transform(new DOMSource(fDocument), new StreamResult(writer));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public String asXMLString() throws IOException {
		StringWriter writer = new StringWriter();
		save(writer);
		return writer.toString();
	}

	public Document getDocument() {
		return fDocument;
	}
}
