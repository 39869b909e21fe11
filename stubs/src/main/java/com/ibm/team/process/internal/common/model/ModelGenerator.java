// Stand-in for the host platform's process component: builds the element tree of a process specification from its XML.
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
		return build(root);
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
