/*
 * Turns work item template XML into template objects. The XML is parsed into a namespace-aware
 * DOM, and public element names are translated to internal identifiers and values through the
 * shared AttributeFacade. parseTemplate reads the template's identifier, name, description and
 * owner, and collects every variable placeholder under the first work item descriptions element.
 * parseWorkItemDescriptors turns each element child of that same container into a descriptor that
 * holds attribute values, variables and links.
 */
package com.ibm.team.workitem.service.internal.template.xml;

import com.ibm.team.links.common.ILink;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacade;
import com.ibm.team.workitem.common.internal.identifiers.AttributeFacadeFactory;
import com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute;
import com.ibm.team.workitem.common.internal.identifiers.IPublicItem;
import com.ibm.team.workitem.common.internal.identifiers.IdentifierMapping;
import com.ibm.team.workitem.common.internal.template.AttributeVariable;
import com.ibm.team.workitem.common.internal.template.WorkItemDescriptor;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateFacade;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateIdentifierRegistry;
import com.ibm.team.workitem.common.internal.template.xml.IllegalFormatException;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.template.IAttributeVariable;
import com.ibm.team.workitem.common.template.ITemplateAttributeIdentifiers;
import com.ibm.team.workitem.common.template.ITemplateTypeIdentifiers;
import com.ibm.team.workitem.common.template.IWorkItemDescriptor;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.template.WorkItemTemplate;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLTemplateParser {

	
	/**
	 * Message text for every IllegalFormatException raised here; it is looked up once, when the
	 * class loads.
	 */
	private static final String ILLEGAL_FORMAT_ERROR = Messages.getString("XMLTemplateParser.ERROR_ILLEGAL_FORMAT"); //$NON-NLS-1$

	
	private final IProjectAreaHandle fProjectArea;
	/**
	 * Supplies the namespaces, qualified names, internal identifiers and internal value
	 * conversions that every lookup below depends on.
	 */
	private final AttributeFacade fAttributeFacade;
	
	
	public XMLTemplateParser(IProjectAreaHandle projectArea, AttributeFacade attributeFacade) {
		this.fProjectArea = projectArea;
		this.fAttributeFacade = attributeFacade;		
	}

	/**
	 * Reads the public attribute names of the project area's work item templates.
	 */
	public XMLTemplateParser(IProjectAreaHandle projectArea, IWorkItemCommon itemCommon) {
		// Builds the facade from the template identifier registry, so public template names
		// resolve within this project area.
		this(projectArea, new AttributeFacadeFactory(projectArea, itemCommon).create(WorkItemTemplateIdentifierRegistry.class, WorkItemTemplateFacade.class));
	}

	public IWorkItemTemplate parseTemplate(String tmplXML) throws IllegalFormatException, TeamRepositoryException {
			
		WorkItemTemplate result = null;		
		
		// Malformed input has already thrown IllegalFormatException here, so a successful parse
		// reaches the field reads with a document element.
		Element root = parseDOMDocument(tmplXML);
		
		if (root != null) {
			String identifier = getElementValue(ITemplateAttributeIdentifiers.IDENTIFIER, root);
			
			result = new WorkItemTemplate(identifier, fProjectArea);
			
			// Each value is read as raw text or as a resource reference, then converted by the
			// facade to the internal type the setter casts to.
			result.setName((String) fAttributeFacade.getInternalValue(ITemplateAttributeIdentifiers.NAME, getElementValue(ITemplateAttributeIdentifiers.NAME, root)));
			result.setDescription((String) fAttributeFacade.getInternalValue(ITemplateAttributeIdentifiers.DESCRIPTION, getElementValue(ITemplateAttributeIdentifiers.DESCRIPTION, root)));
			result.setOwner((IContributorHandle) fAttributeFacade.getInternalValue(ITemplateAttributeIdentifiers.OWNER, getResourceValue(ITemplateAttributeIdentifiers.OWNER, root)));
			
			// Matches on the facade-qualified tag name, searches the whole subtree and uses only
			// the first match.
			NodeList workItemNodes = root.getElementsByTagName(fAttributeFacade.qualify(ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS));
			
			if (workItemNodes != null && workItemNodes.getLength() > 0) {
				NodeList childNodes = workItemNodes.item(0).getChildNodes();				
				int len = childNodes.getLength();
				for (int idx=0; idx < len; idx++) {
					Node curItem = childNodes.item(idx);
					// Whitespace text nodes also pass this check; they yield no variables because
					// they have no children.
					if (curItem != null) {
						result.addVariables(getTemplateVariableValues(curItem));
					}
				}
			}
		}
		
		result.setContent(tmplXML);
		
		return result;
	}
		
	public List<IWorkItemDescriptor> parseWorkItemDescriptors(String tmplXML) throws IllegalFormatException, TeamRepositoryException {
		// A null input gives an empty immutable list instead of a parse error.
		if (tmplXML != null) {
			List<IWorkItemDescriptor> result = new ArrayList<IWorkItemDescriptor>();
			
			Element root = parseDOMDocument(tmplXML);
			
			NodeList itemsNode = root.getElementsByTagName(fAttributeFacade.qualify(ITemplateTypeIdentifiers.WORKITEM_DESCRIPTIONS));
			
			if (itemsNode != null && itemsNode.getLength() > 0) {

				NodeList childNodes = itemsNode.item(0).getChildNodes();
				int len = childNodes.getLength();
				
				for (int idx=0; idx < len; idx++) {
					Node cur = childNodes.item(idx);	
					// Only element children count as descriptors, so indentation text between them
					// is skipped.
					if (cur != null && cur instanceof Element) {
						result.add(parseWorkItemDescriptor(cur));
					}
				}
			}
	
			return result;
			
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Collects the placeholders of one work item node: each child in the expected namespace whose
	 * RDF resource attribute contains "${" becomes one AttributeVariable. A resource of "${owner}"
	 * qualifies; a plain reference without "${" is ignored.
	 */
	private IAttributeVariable[] getTemplateVariableValues(Node workItemNode) {
		List<IAttributeVariable> result = new ArrayList<IAttributeVariable>(); 
		
		NodeList itemAttributes = workItemNode.getChildNodes();
		int len = itemAttributes.getLength();
		for (int idx=0; idx < len; idx++) {
			Node curAttrNode = itemAttributes.item(idx);
			if (curAttrNode != null && "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/".equals(curAttrNode.getNamespaceURI())) { //$NON-NLS-1$
				String rdfRes = getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", curAttrNode); //$NON-NLS-1$ //$NON-NLS-2$
				if (rdfRes != null && rdfRes.indexOf("${")>-1) { //$NON-NLS-1$
					result.add(new AttributeVariable(rdfRes));
				}
			}
		}
		
		return result.toArray(new IAttributeVariable[result.size()]);
	}
	
	private Element parseDOMDocument(String xml) throws IllegalFormatException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Must be namespace aware to resolve namespaced elements and attributes
		factory.setNamespaceAware(true);
		
		try {
			// Reject DOCTYPE declarations to prevent external entity resolution
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();

			// Encodes the string as UTF-8 bytes so the parser decodes a known charset.
			byte[] bytes = xml.getBytes(HttpUtil.CharsetEncoding.UTF8.toCharset().name());
			Document document = documentBuilder.parse(new ByteArrayInputStream(bytes));
			return document.getDocumentElement();
		} catch (Exception e) {
			throw new IllegalFormatException(ILLEGAL_FORMAT_ERROR);
		}			
	}
	
	private IWorkItemDescriptor parseWorkItemDescriptor(Node workItemNode) throws IllegalFormatException, TeamRepositoryException {
		// A descriptor element with no children at all is rejected as malformed.
		if (workItemNode == null || (workItemNode.getChildNodes() == null) || (workItemNode.getChildNodes().getLength() == 0)) {
			throw new IllegalFormatException(ILLEGAL_FORMAT_ERROR);
		}
		
		WorkItemDescriptor result = new WorkItemDescriptor();
		
		// add the workitem type
		result.addAttribute(fAttributeFacade.getInternalIdentifier(ITemplateAttributeIdentifiers.WORKITEM_TYPE), workItemNode.getLocalName());
		result.addAttribute(fAttributeFacade.getInternalIdentifier(ITemplateAttributeIdentifiers.WORKITEM_IDENTIFIER), getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "ID", workItemNode)); //$NON-NLS-1$ //$NON-NLS-2$
		
		NodeList attrNodes = workItemNode.getChildNodes();
		int len = attrNodes.getLength();
		for (int idx=0; idx < len; idx++) {
			Node curNode = attrNodes.item(idx);
			if (curNode instanceof Element) {
				Identifier<IPublicAttribute> curPubId =
						IdentifierMapping.createPublicAttributeIdentifier(ITemplateTypeIdentifiers.CHANGE_REQUEST, curNode.getLocalName());
				Identifier<? extends IItem> curIntId =
						fAttributeFacade.getInternalIdentifier(curPubId);
				if (curIntId != null) {
					if (IAttribute.class.isAssignableFrom(curIntId.getType())) {
						String curValue = getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", curNode); //$NON-NLS-1$ //$NON-NLS-2$
						// Falls back to the element's first text child when there is no RDF
						// resource attribute.
						if (curValue == null) {
							curValue = getElementValue(curNode);
						}
						// Values containing "${" are kept as variables to resolve later; all other
						// values are converted by the facade, and a null value is passed along as
						// null.
						if (curValue != null && curValue.indexOf("${")>-1) { //$NON-NLS-1$
							result.addAttribute(curIntId, new AttributeVariable(curValue));
						} else {
							result.addAttribute(curIntId,
									fAttributeFacade.getInternalValue(curPubId, curValue));
						}
						
					} else if (ILink.class.isAssignableFrom(curIntId.getType())) {
						String referencedItemId = getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", curNode); //$NON-NLS-1$ //$NON-NLS-2$
						if (referencedItemId != null) {
							// substring(1) drops the first character of the reference, so "#t1"
							// becomes "t1".
							result.addLink(curIntId, referencedItemId.substring(1));
						} else if (curNode.hasChildNodes()) {
							// Without a direct resource, each child that carries an RDF resource
							// adds its own link, so one element can hold several links.
							NodeList children = curNode.getChildNodes();
							for (int childIdx = 0; childIdx < children.getLength(); childIdx++) {
								referencedItemId = getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource", children.item(childIdx)); //$NON-NLS-1$ //$NON-NLS-2$
								if (referencedItemId != null) {
									result.addLink(curIntId, referencedItemId.substring(1));
								}
							}
						}
					}
				}
			}
		}
		
		return result;
	}	
	
	/**
	 * Returns the value of the first attribute on the node whose namespace and local name both
	 * match, or null when none match. Calling equals on nsUri copes with attributes that have no
	 * namespace.
	 */
	private String getAttributeValue(String nsUri, String identifier, Node node) {
		if (node.hasAttributes()) {
			NamedNodeMap attributes = node.getAttributes();
			int len = attributes.getLength();
			for (int idx=0; idx < len; idx++) {
				Node attrNode = attributes.item(idx);
				if (nsUri.equals(attrNode.getNamespaceURI()) && identifier.equals(attrNode.getLocalName())) {
					return attrNode.getNodeValue(); 
				}					
			}			
		}
		return null;
	}
	
	private String getResourceValue(Identifier<? extends IPublicItem> identifier, Element root) throws TeamRepositoryException {
		// Uses only the first matching element anywhere below root.
		NodeList nodes = root.getElementsByTagNameNS(fAttributeFacade.getNamespace(identifier), identifier.getStringIdentifier());
		if (nodes != null && nodes.getLength() > 0) {
			Element resourceNode = (Element) nodes.item(0);
			// Under DOM rules this returns an empty string, not null, when the element has no such
			// attribute.
			return resourceNode.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"); //$NON-NLS-1$ //$NON-NLS-2$
		}		
		return null;
	}

	
	private String getElementValue(Identifier<? extends IPublicItem> identifier, Element root) {
		// The facade's namespace for the identifier plus its string form give the element's
		// namespaced name.
		NodeList nodes = root.getElementsByTagNameNS(fAttributeFacade.getNamespace(identifier), identifier.getStringIdentifier());
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			return getElementValue(node);					
		}		
		return null;
	}
	
	private String getElementValue(Node node) {
		
        NodeList values = node.getChildNodes();
        // Returns only the first child's value. Text gives its content, but an element child gives
        // null, and an empty element also yields null.
        return ((values != null) && (values.getLength() > 0)) ? values.item(0).getNodeValue() : null;
	}
	
	
}
