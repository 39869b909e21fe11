/*
 * Loads attribute definitions from an XML resource once and answers which attributes belong to a
 * named type. A SAX handler first collects each attribute element into a map keyed by identifier.
 * For each type element, it then copies each referenced attribute into an AttributeTypeDescriptor,
 * stamping it with the type id and the reference's path. Each type descriptor registers itself in
 * the registry's map as soon as it is built. getInstance caches the finished registry in a static
 * field, and later lookups only read that map and the resource's last-modified time.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.util.StreamUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class AttributeRegistry {

	/**
	 * Attributes of one type, kept in the order their references appeared in the definitions.
	 */
	public static class AttributeTypeDescriptor {
		private final Map<String, AttributeDescriptor> fAttributeDescriptors = new LinkedHashMap<String, AttributeDescriptor>();
		private final String fTypeId;
		
		/**
		 * Registers itself under typeId at once. A later type element with the same id replaces
		 * the earlier descriptor in the registry map.
		 */
		public AttributeTypeDescriptor(AttributeRegistry registry, String typeId) {
			registry.fTypeDescriptors.put(typeId, this);
			fTypeId = typeId;
		}

		/**
		 * Copies the shared descriptor so the copy carries this type's id as owner and the
		 * reference's path. The same attribute can sit under several types with different paths.
		 */
		public void addAttributeDescriptor(AttributeDescriptor descriptor, 
				String referencePath) {
			AttributeDescriptor attribute = new AttributeDescriptor(fTypeId, 
					descriptor.getIdentifier(), 
					descriptor.getAttributeType(), 
					descriptor.getDisplayName(), 
					referencePath, 
					descriptor.isReadOnly(), 
					descriptor.isCollection(),
					descriptor.getDependencies());
			// A repeated reference within one type replaces the earlier copy but keeps its
			// original position in iteration order.
			fAttributeDescriptors.put(attribute.getIdentifier(), attribute);
		}
		
		public AttributeDescriptor getAttributeDescriptor(String identifier) {
			return fAttributeDescriptors.get(identifier);
		}
		
		/**
		 * Returns the map's values view, not a separate list.
		 */
		public Collection<AttributeDescriptor> getAttributeDescriptors() {
			return fAttributeDescriptors.values();
		}
	}
	
	
	
	private static class AttributeHandler extends DefaultHandler2 {

		private static final String ATTRIBUTES = "attributes"; //$NON-NLS-1$
		private static final String ATTRIBUTE = "attribute" ; //$NON-NLS-1$
		private static final String IDENTIFIER = "identifier" ; //$NON-NLS-1$
		/**
		 * Same text as TYPE below. The fInAttributes and fInTypes flags decide which meaning
		 * applies.
		 */
		private static final String ATTRIBUTE_TYPE = "type" ; //$NON-NLS-1$
		private static final String NAME = "name"; //$NON-NLS-1$
		private static final String COLLECTION = "isCollection"; //$NON-NLS-1$
		private static final String READONLY = "isReadOnly"; //$NON-NLS-1$
		
		private static final String TYPES = "types"; //$NON-NLS-1$
		private static final String TYPE = "type"; //$NON-NLS-1$
		private static final String REFERENCE = "reference"; //$NON-NLS-1$
		private static final String ID = "id"; //$NON-NLS-1$
		private static final String PATH = "path"; //$NON-NLS-1$
		
		
		private final AttributeRegistry fRegistry;
		/**
		 * Name of the child element of an attribute whose text is being collected; used as the key
		 * in fAttribute.
		 */
		private String fCurrentElement;
		/**
		 * Child texts of the attribute element being parsed, keyed by element name; null outside
		 * an attribute element.
		 */
		private Map<String, String> fAttribute;
		/**
		 * Non-null only while inside an element whose text is wanted, so text between elements is
		 * dropped.
		 */
		private StringBuffer fElementContent;
		/**
		 * Every attribute defined so far, keyed by identifier. References in the types section
		 * resolve against it.
		 */
		private final Map<String, AttributeDescriptor> fAttributes = new HashMap<String, AttributeDescriptor>();
		private AttributeTypeDescriptor fTypeDescriptor;
		private String fReferencePath;
		private boolean fInAttributes;
		private boolean fInTypes;
		
		private AttributeHandler(AttributeRegistry registry) {
			fRegistry = registry;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Reset first, so a parent element's buffer never collects text from its children.
			fElementContent = null;
			if (ATTRIBUTES.equals(qName)) {
				fInAttributes = true;
			} else if (TYPES.equals(qName)) {
				fInTypes = true;
			} else if (fInAttributes) { 
				if (ATTRIBUTE.equals(qName)) {
					// A new map per attribute element, so values of one attribute never leak into
					// the next.
					fAttribute = new HashMap<String, String>();
				} else if (fAttribute != null) {
					fCurrentElement = qName;
					fElementContent = new StringBuffer();
				}
			} else if (fInTypes) {
				if (TYPE.equals(qName)) {
					// Id of the type taken from the type element's id XML attribute.
					String typeId = attributes.getValue(ID);
					fTypeDescriptor = new AttributeTypeDescriptor(fRegistry, typeId);
				} else if (fTypeDescriptor != null) {
					if (REFERENCE.equals(qName)) {
						fReferencePath = attributes.getValue(PATH);
						fElementContent = new StringBuffer();
					}
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (fElementContent != null) {
				fElementContent.append(ch, start, length);
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			if (ATTRIBUTES.equals(qName)) {
				fInAttributes = false;
			} else if (TYPES.equals(qName)) {
				fInTypes = false;
			} else if (fInAttributes) {
				if (ATTRIBUTE.equals(qName)) {
					
					AttributeDescriptor attributeDescriptor = createAttributeDescriptor(fAttribute);
					// On a duplicate identifier, the first definition is kept and the later one is
					// only logged.
					if (!fAttributes.containsKey(attributeDescriptor.getIdentifier())) {
						fAttributes.put(attributeDescriptor.getIdentifier(), attributeDescriptor);
					} else {
						logError(NLS.bind(Messages.getServerString("AttributeRegistry.ATTRIBUTE_ALREADY_DEFINED"), attributeDescriptor.getIdentifier())); //$NON-NLS-1$
					}
					
					fAttribute = null;
	
				} else if (fAttribute != null) {
					Assert.isNotNull(fCurrentElement);
					Assert.isNotNull(fElementContent);
					// Trimmed, so whitespace or line breaks around the value in the XML do not
					// reach the descriptor.
					fAttribute.put(fCurrentElement, fElementContent.toString().trim());
					fCurrentElement = null;
				}
			} else if (fInTypes) {
				if (TYPE.equals(qName)) {
					fTypeDescriptor = null;
				} else if (fTypeDescriptor != null)	 {
					if (REFERENCE.equals(qName)) {
						Assert.isNotNull(fElementContent);
						String reference = fElementContent.toString();
						// Only attributes already seen can be found. The attributes section must
						// come before the types section, or each reference is logged as missing.
						AttributeDescriptor descriptor = fAttributes.get(reference);
						if (descriptor != null) {
							fTypeDescriptor.addAttributeDescriptor(descriptor, fReferencePath);
						} else {
							logError(NLS.bind(Messages.getServerString("AttributeRegistry.MISSING_REFERENCE"), reference)); //$NON-NLS-1$
						}
						// Cleared so the next reference without a path attribute gets null instead
						// of this one's path.
						fReferencePath = null;
					}
				}
			}
			fElementContent = null;
		}
		
		/**
		 * Boolean.valueOf is case-insensitive: "TRUE" gives true, while "yes", an empty value or a
		 * missing element gives false. A missing identifier, type or name fails the assertions in
		 * AttributeDescriptor.
		 */
		private AttributeDescriptor createAttributeDescriptor(Map<String, String> attributeMap) {
			final String readOnly = attributeMap.get(READONLY);
			boolean isReadOnly = readOnly != null && Boolean.valueOf(readOnly);
			final String collection = attributeMap.get(COLLECTION);
			boolean isCollection = collection != null && Boolean.valueOf(collection);
			return new AttributeDescriptor(null,
					attributeMap.get(IDENTIFIER),
					attributeMap.get(ATTRIBUTE_TYPE),
					attributeMap.get(NAME),
					null,
					isReadOnly,
					isCollection,
					(String[]) null);
		}
		

		private void logError(String message) {
			FoundationLog.getLog(AttributeRegistry.class).error(message, null);
		}
	}
	
	
	private static AttributeRegistry fgRegistry;
	
	/**
	 * Synchronized, so concurrent first calls parse the resource only once. If loading throws, the
	 * field stays null and the next call tries again.
	 */
	public static synchronized AttributeRegistry getInstance() throws TeamRepositoryException {
		if (fgRegistry == null) {
			URL url = FileLocator.find("com.ibm.team.workitem.service", new Path("resources/rest/attribute-definitions.xml")); //$NON-NLS-1$ //$NON-NLS-2$
			fgRegistry = readRegistry(url);
		}
		return fgRegistry;
	}
	
	
	private static AttributeRegistry readRegistry(URL url) throws TeamRepositoryException {
		try {
			AttributeRegistry registry = new AttributeRegistry();
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			
			AttributeHandler handler = new AttributeHandler(registry);
			
			xmlReader.setContentHandler(handler);
			// The handler also acts as the SAX lexical handler.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler); //$NON-NLS-1$
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
			// Makes the reader report prefixed qualified names; the handler matches elements by
			// qName.
			xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true); //$NON-NLS-1$
			// do not resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$

			// The whole document is parsed before the registry is returned, so type descriptors
			// are complete by then.
			xmlReader.parse(url.toString());
			
			// A separate connection supplies the modification time. URLConnection reports 0 when
			// it is unknown, which becomes a Timestamp at the epoch.
			URLConnection connection = url.openConnection();
			registry.setLastModified(connection.getLastModified());
			StreamUtils.silentClose(connection.getInputStream());

			return registry;
			
		} catch (SAXException x) {
			throw new TeamRepositoryException(x);
		} catch (ParserConfigurationException x) {
			throw new TeamRepositoryException(x);	
		} catch (FactoryConfigurationError x) {
			throw new TeamRepositoryException(x);
		} catch (IOException x) {
			throw new TeamRepositoryException(x);
		}
	}
	
	
	/**
	 * Type id to descriptor, filled by AttributeTypeDescriptor constructors during parsing.
	 */
	private final Map<String, AttributeTypeDescriptor> fTypeDescriptors = new HashMap<String, AttributeTypeDescriptor>();
	/**
	 * Set by readRegistry before the registry is returned, so getInstance callers never see null.
	 */
	private Timestamp fLastModified;
	
	private AttributeRegistry() {
		
	}
	
	/**
	 * True for every type element in the definitions, even one with no resolved references.
	 */
	public boolean hasAttributeType(String attributeType) {
		if (fTypeDescriptors.get(attributeType) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an empty list for an unknown type instead of null.
	 */
	public Collection<AttributeDescriptor> getAttributes(String attributeType) {
		AttributeTypeDescriptor typeMapping = fTypeDescriptors.get(attributeType);
		return typeMapping != null ? typeMapping.getAttributeDescriptors() : Collections.<AttributeDescriptor>emptyList(); 
	}
	
	public AttributeDescriptor getAttributeDescriptor(String attributeType, String attributeId) {
		AttributeTypeDescriptor typeMapping = fTypeDescriptors.get(attributeType);
		return typeMapping != null ? typeMapping.getAttributeDescriptor(attributeId) : null;
	}
	
	public Timestamp getLastModified() {
		return fLastModified;
	}
	
	private void setLastModified(long lastModified) {
		fLastModified = new Timestamp(lastModified);
	}
}
