// Stand-in for the host platform's process component: builds the element tree of a process specification from its XML, with the text offsets of each element where the directive asks for them.
package com.ibm.team.process.internal.common.model;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.ibm.team.process.common.ModelElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;

public class ModelGenerator {

	private final ProcessSpecificationModel fModel;

	public ModelGenerator(ProcessSpecificationModel model) {
		fModel = model;
	}

	/** Parses the XML and returns its root element; elements are named by their local names. */
	public ModelElement generate(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // fail by exception only, print nothing
		Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		ModelElement result = build(root);
		if (Boolean.TRUE.equals(fDirectives.get(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS))) {
			try {
				computeOffsets(result, xml, new int[] { 0 });
			} catch (RuntimeException e) {
				// text this scan does not follow: the elements keep no offsets
			}
		}
		return result;
	}

	/**
	 * Sets the element's offsets in the XML text and those of its children, from the cursor on: the
	 * start tags stand in the text in the order of the tree, each element's end tag after its children.
	 */
	private static void computeOffsets(ModelElement element, String xml, int[] cursor) {
		int start = nextTag(xml, cursor[0], false);
		int startTagEnd = tagEnd(xml, start);
		if (xml.charAt(startTagEnd - 1) == '/') {
			element.setOffsets(start, startTagEnd, startTagEnd + 1);
			cursor[0] = startTagEnd + 1;
			return;
		}
		cursor[0] = startTagEnd + 1;
		for (ModelElement child : element.getChildElements())
			computeOffsets(child, xml, cursor);
		int end = tagEnd(xml, nextTag(xml, cursor[0], true)) + 1;
		element.setOffsets(start, startTagEnd, end);
		cursor[0] = end;
	}

	/** The offset of the next start tag (or end tag) from the offset on, past comments, CDATA and instructions. */
	private static int nextTag(String xml, int from, boolean endTag) {
		int i = xml.indexOf('<', from);
		while (i >= 0) {
			if (xml.startsWith("<!--", i)) //$NON-NLS-1$
				i = xml.indexOf("-->", i) + 3; //$NON-NLS-1$
			else if (xml.startsWith("<![CDATA[", i)) //$NON-NLS-1$
				i = xml.indexOf("]]>", i) + 3; //$NON-NLS-1$
			else if (xml.startsWith("<?", i) || xml.startsWith("<!", i)) //$NON-NLS-1$ //$NON-NLS-2$
				i = tagEnd(xml, i) + 1;
			else if ((xml.charAt(i + 1) == '/') == endTag)
				return i;
			else
				i++;
			i = xml.indexOf('<', i);
		}
		throw new IllegalStateException("No element at " + from); //$NON-NLS-1$
	}

	/** The offset of the '>' that closes the tag at the offset, past quoted attribute values. */
	private static int tagEnd(String xml, int start) {
		char quote = 0;
		for (int i = start; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (quote != 0) {
				if (c == quote)
					quote = 0;
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '>') {
				return i;
			}
		}
		return xml.length() - 1;
	}

	private ModelElement build(Element element) {
		String name = localName(element);
		ModelElement result = fModel.createElement(name);
		result.setName(name);
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) //$NON-NLS-1$
				result.setAttribute(localName(attribute), attribute.getValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				result.addChildElement(build((Element) child));
		}
		return result;
	}

	private static String localName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private final java.util.Map<String, Object> fDirectives = new java.util.HashMap<String, Object>();

	/** Sets a directive (see ElementBuilderDirectives) for the elements this generator builds. */
	public void setDirective(String name, Object value) {
		fDirectives.put(name, value);
	}
}
