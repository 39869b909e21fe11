/*
 * Exposes the DOM nodes of an XML request body as request parameters, so a nested element tree can
 * be walked like ordinary parameters. createParameters turns an element's child elements, plus its
 * rdf:resource and label attributes, into a RequestParameters of XMLParameter values. Each
 * XMLParameter builds its own children the same way, but only when getChildParameters is first
 * called. Values come from an element's rdf:resource attribute when it has one, and otherwise from
 * the node's text content.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.RDFIdentifiers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParameter implements IRequestParameter {
	
	private final Node fNode;
	/**
	 * Null until getChildParameters first runs; after that it holds the cached result.
	 */
	private RequestParameters fChildParameters;
	
	public static RequestParameters createParameters(Element parent) throws BadRequestException {
		RequestParameters requestParameters = new RequestParameters(OSLCCoreIdentifiers.VERSION_DEFAULT);
		
		// Set child parameters
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element) child;
				
				String uri = child.getNamespaceURI();
				// Children with a namespace are keyed by namespace URI plus local name, and
				// children without one by local name alone.
				Property childProperty = (uri != null) ? new Property(uri, child.getLocalName()) : new Property(child.getLocalName());
				
				// A child carrying the collection reference attribute is treated as a container.
				// Its own element children become a list under the child's property through
				// setParameters, and the child itself is not added.
				Attr reference = childElement.getAttributeNodeNS(OSLCIdentifiers.COLLREF_PROPERTY.getNamespaceURI(), OSLCIdentifiers.COLLREF_PROPERTY.getName());
				if (reference != null) {
					NodeList collection = childElement.getChildNodes();
					List<XMLParameter> children2 = new ArrayList<XMLParameter>(collection.getLength());
					
					for (int k = 0; k < collection.getLength(); k++) {
						Node node2 = collection.item(k);
						
						if (node2.getNodeType() == Node.ELEMENT_NODE) {
							Element element2 = (Element) node2;
							children2.add(new XMLParameter(element2));
						}
					}
					
					requestParameters.setParameters(childProperty, children2);
					continue;
				}
				
				requestParameters.addParameter(childProperty, new XMLParameter(childElement));
			}
		}
		
		// The parent's own rdf:resource and label attributes also become parameters, wrapped as
		// attribute nodes whose text content is the attribute value.
		Attr reference = parent.getAttributeNodeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());
		Attr label = parent.getAttributeNodeNS(OSLCIdentifiers.LABEL.getNamespaceURI(), OSLCIdentifiers.LABEL.getName());

		if (reference != null) {
			requestParameters.addParameter(RDFIdentifiers.RESOURCE, new XMLParameter(reference));
		}
		
		if (label != null) {
			requestParameters.addParameter(OSLCIdentifiers.LABEL, new XMLParameter(label));
		}
		
		return requestParameters;
	}
	
	public XMLParameter(Node value) {
		fNode = value;
	}

	/**
	 * A DOM node has no separate stream, encoding or content type, so these methods return null
	 * and getSize returns 0.
	 */
	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public String getValue() {
		// An element that carries rdf:resource yields that attribute's value and ignores its text;
		// other elements and attribute nodes fall back to getTextContent.
		if (fNode.getNodeType() == Node.ELEMENT_NODE) {
			// RDF mechanisms take precedence
			Attr reference = ((Element) fNode).getAttributeNodeNS(RDFIdentifiers.RESOURCE.getNamespaceURI(), RDFIdentifiers.RESOURCE.getName());
			if (reference != null) {
				return reference.getValue();
			}
		}
		return fNode.getTextContent();
	}

	@Override
	public String getValueName() {
		return null;
	}

	@Override
	public RequestParameters getChildParameters() throws BadRequestException {
		if (fChildParameters == null) {
			if (fNode.getNodeType() == Node.ELEMENT_NODE) {
				fChildParameters = createParameters((Element) fNode);
			} else {
				fChildParameters = RequestParameters.EMPTY;
			}
		}
		return fChildParameters;
	}
}
