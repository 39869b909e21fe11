/*
 * Reads an XML resource of attribute-type, attribute and value mappings through SAX into a lazily
 * created, shared Mapping, then translates type ids, attribute ids and values between internal and
 * external form. While parsing, MappingHandler creates AttributeTypeMapping objects, which
 * register themselves in the Mapping's two type maps; AttributeMapping objects register in the
 * current type, and ValueMapping entries go into the current attribute or type. Each lookup tries
 * this mapping's own tables first, then an optional parent mapping, and finally returns the input
 * unchanged or, for the "workItem" type, converts it through WorkItemAttributes.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.Identifier;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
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

public class Mapping {

	private static final String INTERNAL_MAPPING = "internal-mapping"; //$NON-NLS-1$

	private static Mapping fgMapping;
	
	/**
	 * Provides access to the internal mapping
	 * @return the internal mapping
	 * @throws TeamRepositoryException
	 */
	public synchronized static Mapping getInternalMapping() throws TeamRepositoryException {
		// Lazy, one-time load guarded by the class lock; if readMapping throws, the field stays
		// null and the next call tries again.
		if (fgMapping == null) {
			fgMapping = readMapping(INTERNAL_MAPPING); 
		}
		return fgMapping;
	}

	/**
	 * Returns a URL for the specified mapping
	 * @param mappingId
	 * @return A URL for the specified mapping
	 */
	private static URL getMappingURL(String mappingId) {
		// Resolves resources/rest/<mappingId>.xml inside the named bundle; for "internal-mapping"
		// this is resources/rest/internal-mapping.xml.
		return FileLocator.find(
				"com.ibm.team.workitem.service", //$NON-NLS-1$
				new Path(String.format("resources/rest/%s.xml", mappingId))); //$NON-NLS-1$
	}
	
	private static Mapping readMapping(String mappingId) throws TeamRepositoryException {
		URL url = getMappingURL(mappingId);
		// A missing resource is reported as ItemNotFoundException carrying the mapping id, not as
		// a parse error.
		if (url == null)
			throw new ItemNotFoundException(mappingId);
		return readMapping(url);
	}
	
	private static Mapping readMapping(URL url) throws TeamRepositoryException {
		try {
			// The Mapping starts empty and is filled only through the handler's callbacks during
			// parse.
			Mapping mapping = new Mapping();
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			
			MappingHandler handler = new MappingHandler(mapping);
			xmlReader.setContentHandler(handler);
			// The handler is also installed as the lexical handler, which DefaultHandler2
			// supports.
			xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler); //$NON-NLS-1$
			// Namespace processing must be on for startPrefixMapping to fire, which is how the
			// handler collects namespace declarations.
			xmlReader.setFeature("http://xml.org/sax/features/namespaces", true); //$NON-NLS-1$
			// With namespace-prefixes on, the reader reports prefixed qualified names, which is
			// what the handler matches element names against.
			xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true); //$NON-NLS-1$
			xmlReader.parse(url.toString());
			
			return mapping;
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
	 * One value pairing stored at attribute or type level; both directions of lookup return the
	 * same instance.
	 */
	public static class ValueMapping {
		private final String fExternalId;
		private final String fInternalId;
		private final boolean fIsAccurate;
		private final boolean fIsPrimary;
		
		public ValueMapping(String externalId, String internalId, boolean isAccurate, boolean isPrimary) {
			fExternalId = externalId;
			fInternalId = internalId;
			fIsAccurate = isAccurate;
			fIsPrimary = isPrimary;
		}
		
		public String getExternalId() {
			return fExternalId;
		}
		
		public String getInternalId() {
			return fInternalId;
		}
		
		/**
		 * Returns whether this mapping is an accurate mapping, as opposed
		 * to an approximation
		 * @return whether this mapping is an accurate mapping
		 */
		public boolean isAccurate() {
			return fIsAccurate;
		}
		
		/**
		 * Returns whether this mapping is a primary mapping, as opposed to a secondary mapping. Returns false by default
		 * @return whether this is a primary mapping
		 */
		public boolean isPrimary() {
			return fIsPrimary;
		}
	}
	
	/**
	 * Stateful SAX handler: fAttributeTypeMapping and fAttributeMapping hold the element currently
	 * open, and endElement clears them, so elements outside an open attributeType are ignored.
	 */
	private static class MappingHandler extends DefaultHandler2 {
		private static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$
		private static final String ATTRIBUTE_TYPE = "attributeType"; //$NON-NLS-1$
		private static final String VALUE = "value"; //$NON-NLS-1$
		private static final String INTERNAL_ID = "internalId"; //$NON-NLS-1$
		private static final String EXTERNAL_ID = "externalId"; //$NON-NLS-1$
		private static final String ACCURATE = "accurate"; //$NON-NLS-1$
		private static final String PRIMARY = "primary"; //$NON-NLS-1$
		
		private final Mapping fMapping;
		private AttributeMapping fAttributeMapping;
		private AttributeTypeMapping fAttributeTypeMapping;
		/**
		 * Prefixes declared since the last attributeType closed; handed to the next
		 * AttributeTypeMapping and reset when that type ends.
		 */
		private Map<String, String> fNamespaceMapping;
		
		private MappingHandler(Mapping mapping) {
			fMapping = mapping;
		}
		
		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Branch order matters: "value" goes to the attribute level only while an attribute is
			// open, otherwise to the type level. An attribute missing either id creates nothing,
			// so values nested under it fall through to the type-level branch.
			if (fAttributeTypeMapping != null && ATTRIBUTE.equals(qName)) {
				final String externalId = attributes.getValue(EXTERNAL_ID);
				final String internalId = attributes.getValue(INTERNAL_ID);
				if (externalId != null && internalId != null) {
					fAttributeMapping = new AttributeMapping(fAttributeTypeMapping, externalId, internalId);
				}
			} else if (fAttributeMapping != null && VALUE.equals(qName)) {
				final String internalId = attributes.getValue(INTERNAL_ID);
				final String externalId = attributes.getValue(EXTERNAL_ID);
				final String accurate = attributes.getValue(ACCURATE);
				final String primary = attributes.getValue(PRIMARY);
				if (internalId != null && externalId != null) {
					// accurate defaults to true when absent; Boolean.valueOf yields true only for
					// "true" ignoring case, so "yes" counts as false.
					boolean isAccurate = accurate == null || Boolean.valueOf(accurate);
					// primary defaults to false, so only an explicit "true" marks a value as
					// primary.
					boolean isPrimary = primary != null && Boolean.valueOf(primary);
					fAttributeMapping.addValueMapping(new ValueMapping(externalId, internalId, isAccurate, isPrimary));
				}
			} else if (ATTRIBUTE_TYPE.equals(qName)) {
				final String internalId = attributes.getValue(INTERNAL_ID);
				final String externalId = attributes.getValue(EXTERNAL_ID);
				// An attributeType without internalId is skipped, so its nested attributes and
				// values are ignored; a missing externalId is allowed and is stored under a null
				// key.
				if (internalId != null) {
					// The constructor registers the new type mapping in fMapping; the handler
					// keeps no list of its own.
					fAttributeTypeMapping = new AttributeTypeMapping(fMapping, internalId, externalId, fNamespaceMapping);
				}
			} else if (fAttributeTypeMapping != null && VALUE.equals(qName)) {
				final String internalId = attributes.getValue(INTERNAL_ID);
				final String externalId = attributes.getValue(EXTERNAL_ID);
				final String accurate = attributes.getValue(ACCURATE);
				final String primary = attributes.getValue(PRIMARY);
				if (internalId != null && externalId != null) {
					boolean isAccurate = accurate == null || Boolean.valueOf(accurate);
					boolean isPrimary = primary != null && Boolean.valueOf(primary);
					fAttributeTypeMapping.addValueMapping(new ValueMapping(externalId, internalId, isAccurate, isPrimary));
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (ATTRIBUTE.equals(qName)) {
				fAttributeMapping = null;
			}
			// Ending a type also drops the collected prefixes, so a later type cannot inherit
			// declarations from an earlier one.
			if (ATTRIBUTE_TYPE.equals(qName)) {
				fAttributeTypeMapping = null;
				fNamespaceMapping = null;
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
		 */
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			// SAX calls this before startElement of the declaring element, so declarations on the
			// attributeType element itself land in the map it receives. If none were pending, that
			// type gets an empty map and later prefixes start a new map that is not attached to
			// it.
			if (fNamespaceMapping == null) {
				fNamespaceMapping = new HashMap<String, String>();
			}
			fNamespaceMapping.put(prefix, uri);
		}
	}
	
	public static class AttributeMapping extends InternalMapping {
		private final String fExternalId;
		private final String fInternalId;
		
		/**
		 * Registering happens in the constructor, so a second attribute with the same external or
		 * internal id replaces the earlier one in that direction.
		 */
		public AttributeMapping(AttributeTypeMapping typeMapping, String externalId, String internalId) {
			fExternalId = externalId;
			fInternalId = internalId;
			typeMapping.fExternalAttributeMappings.put(externalId, this);
			typeMapping.fInternalAttributeMappings.put(internalId, this);
		}
		
		public String getExternalId() {
			return fExternalId;
		}
		
		public String getInternalId() {
			return fInternalId;
		}
	}
	
	public static class AttributeTypeMapping extends InternalMapping {
		private final Map<String, AttributeMapping> fExternalAttributeMappings = new HashMap<String, AttributeMapping>();
		private final Map<String, AttributeMapping> fInternalAttributeMappings = new HashMap<String, AttributeMapping>();
		private final Map<String, String> fNamespaceDeclarations;
		private final String fInternalTypeId;
		private final String fExternalTypeId;
		
		public AttributeTypeMapping(Mapping workItemMapping, String attributeTypeId, String externalTypeId, Map<String, String> namespaceDeclarations) {
			// Both maps are keyed by the ids given; a null external id is a legal HashMap key
			// here.
			workItemMapping.fExternalAttributeTypeMappings.put(externalTypeId, this);
			workItemMapping.fInternalAttributeTypeMappings.put(attributeTypeId, this);
			fInternalTypeId = attributeTypeId;
			fExternalTypeId = externalTypeId;
			// unmodifiableMap is a view, not a copy, so prefixes added later to the same handler
			// map while this type is open still appear here.
			fNamespaceDeclarations = namespaceDeclarations != null ? Collections.unmodifiableMap(namespaceDeclarations) : Collections.<String, String>emptyMap();
		}
		
		public AttributeMapping getInternalAttributeMapping(String identifier) {
			return fInternalAttributeMappings.get(identifier);
		}
		
		public AttributeMapping getExternalAttributeMapping(String identifier) {
			return fExternalAttributeMappings.get(identifier);
		}
		
		public Map<String, String> getNamespaceDeclarations() {
			return fNamespaceDeclarations;
		}
		
		public String getInternalId() {
			return fInternalTypeId;
		}
		
		public String getExternalId() {
			return fExternalTypeId;
		}
	}
	
	/**
	 * Shared two-way value tables for attribute and type mappings; external ids must be unique,
	 * internal ids may repeat.
	 */
	private static abstract class InternalMapping {
		
		private final Map<String, ValueMapping> fInternalValueMappings = new HashMap<String, ValueMapping>();
		private final Map<String, ValueMapping> fExternalValueMappings = new HashMap<String, ValueMapping>();
	
		public ValueMapping getExternalValueMapping(String externalId) {
			return fExternalValueMappings.get(externalId);
		}
		
		public ValueMapping getInternalValueMapping(String internalId) {
			return fInternalValueMappings.get(internalId);
		}
		
		public void addValueMapping(ValueMapping valueMapping) {
			// A duplicate external id fails this assertion and aborts the parse.
			Assert.isTrue(!fExternalValueMappings.containsKey(valueMapping.getExternalId()));
			fExternalValueMappings.put(valueMapping.getExternalId(), valueMapping);
			ValueMapping existingMapping = fInternalValueMappings.get(valueMapping.getInternalId());
			// If there is no internal mapping, or the existing internal mapping is not primary, add it
			if (existingMapping == null || !existingMapping.isPrimary()) {
				fInternalValueMappings.put(valueMapping.getInternalId(), valueMapping);
			}
		}
		
	}
	
	/**
	 * Instances come only from readMapping, so every Mapping is built by parsing.
	 */
	private Mapping() {
		// not externally instantiable
	}
	
	/**
	 * Optional fallback consulted after this mapping's own tables; the chain must not loop back to
	 * itself, or lookups recurse without end.
	 */
	private Mapping fParentMapping;
	
	private final Map<String, AttributeTypeMapping> fInternalAttributeTypeMappings = new HashMap<String, AttributeTypeMapping>();
	private final Map<String, AttributeTypeMapping> fExternalAttributeTypeMappings = new HashMap<String, AttributeTypeMapping>();

	public void setParentMapping(Mapping mapping) {
		fParentMapping = mapping;
	}
	
	public String getExternalAttributeId(String attributeType, String internalAttributeId) {
		// For "workItem" the helper first converts the internal id to its property string, because
		// the attribute tables are keyed that way for that type.
		AttributeMapping attributeMapping = getInternalAttributeMapping(attributeType, internalAttributeId);
		if (attributeMapping != null) {
			return attributeMapping.getExternalId();
		}
		if (fParentMapping != null) {
			return fParentMapping.getExternalAttributeId(attributeType, internalAttributeId);
		}
		// With no mapping anywhere in the chain, a work item attribute id is still converted to
		// its property string; other types return the id unchanged.
		if ("workItem".equals(attributeType)) { //$NON-NLS-1$
			return WorkItemAttributes.getPropertyIdentifier(internalAttributeId).getStringIdentifier();
		}
		return internalAttributeId;
	}

	private AttributeMapping getInternalAttributeMapping(String attributeType, String internalAttributeId) {
		// The type table is keyed by internal type id.
		AttributeTypeMapping typeMapping = fInternalAttributeTypeMappings.get(attributeType);
		if ("workItem".equals(attributeType)) { //$NON-NLS-1$
			internalAttributeId = getExternalWorkItemAttributeId(internalAttributeId);
		}
		return typeMapping != null ? typeMapping.getInternalAttributeMapping(internalAttributeId) : null;
	}
	
	/**
	 * Turns a property string into the internal attribute id through an Identifier, the reverse of
	 * getExternalWorkItemAttributeId.
	 */
	private String getInternalWorkItemAttributeId(String externalId) {
		Identifier<IAttribute> identifier = Identifier.create(IAttribute.class, externalId);
		return WorkItemAttributes.getAttributeId(identifier);
	}

	private String getExternalWorkItemAttributeId(String internalId) {
		Identifier<IAttribute> identifier = WorkItemAttributes.getPropertyIdentifier(internalId);
		return identifier.getStringIdentifier();
	}

	public String getInternalAttributeId(String attributeType, String externalAttributeId) {
		final AttributeTypeMapping typeMapping = fInternalAttributeTypeMappings.get(attributeType);
		// Attribute tables are reached through the internal type id, then searched by external
		// attribute id.
		AttributeMapping attributeMapping = typeMapping != null ? typeMapping.getExternalAttributeMapping(externalAttributeId) : null;
		if (attributeMapping != null) {
			if ("workItem".equals(attributeType)) { //$NON-NLS-1$
				// For "workItem" the stored internal id is a property string, so it is converted
				// to the attribute id before returning.
				return getInternalWorkItemAttributeId(attributeMapping.getInternalId());
			}
			return attributeMapping.getInternalId();
		}
		if (fParentMapping != null) {
			return fParentMapping.getInternalAttributeId(attributeType, externalAttributeId);
		}
		if ("workItem".equals(attributeType)) { //$NON-NLS-1$
			return getInternalWorkItemAttributeId(externalAttributeId);
		}
		return externalAttributeId;
	}

	public String getExternalValue(String parentType, String internalAttributeId, String attributeTypeId, String internalValue) {
		
		// First, try with the attribute value mapping
		ValueMapping valueMapping = getInternalValueMapping(getInternalAttributeMapping(parentType, internalAttributeId), internalValue);
		if (valueMapping == null) {
			// then with the type value mapping
			valueMapping = getInternalValueMapping(fInternalAttributeTypeMappings.get(attributeTypeId), internalValue);
		}
		if (valueMapping != null) {
			return valueMapping.getExternalId();
		}
		// Falls back to the parent chain; only when no parent exists does the internal value pass
		// through unchanged.
		return fParentMapping != null ? fParentMapping.getExternalValue(parentType, internalAttributeId, attributeTypeId, internalValue) : internalValue;
	}
	
	private ValueMapping getInternalValueMapping(InternalMapping internalMapping, String internalValue) {
		return internalMapping == null ? null : internalMapping.getInternalValueMapping(internalValue);
	}
	
	public String getInternalValue(String parentType, String internalAttributeId, String attributeTypeId, String externalValue) {
		
		// First, try with the attribute value mapping
		ValueMapping valueMapping = getExternalValueMapping(getInternalAttributeMapping(parentType, internalAttributeId), externalValue);
		if (valueMapping == null) {
			// then with the type value mapping
			valueMapping = getExternalValueMapping(fInternalAttributeTypeMappings.get(attributeTypeId), externalValue);
		}
		if (valueMapping != null) {
			return valueMapping.getInternalId();
		}
		// Same precedence as getExternalValue: attribute, then type, then parent, then the value
		// unchanged.
		return fParentMapping != null ? fParentMapping.getInternalValue(parentType, internalAttributeId, attributeTypeId, externalValue) : externalValue;
	}
	
	private ValueMapping getExternalValueMapping(InternalMapping internalMapping, String externalValue) {
		return internalMapping == null ? null : internalMapping.getExternalValueMapping(externalValue);
	}

	public String getInternalTypeId(String externalTypeId) {
		// A type whose external id was absent cannot be found here, since it was stored under a
		// null key.
		AttributeTypeMapping typeMapping = fExternalAttributeTypeMappings.get(externalTypeId);
		String internalId = typeMapping != null ? typeMapping.getInternalId() : null;
		if (internalId != null)
			return internalId;
		return fParentMapping != null ? fParentMapping.getInternalTypeId(externalTypeId) : externalTypeId;
	}
	
	public String getExternalTypeId(String internalTypeId) {
		AttributeTypeMapping typeMapping = fInternalAttributeTypeMappings.get(internalTypeId);
		// A type registered with a null external id returns null here and falls through to the
		// parent or to the unchanged id.
		String externalId = typeMapping != null ? typeMapping.getExternalId() : null;
		if (externalId != null)
			return externalId;
		return fParentMapping != null ? fParentMapping.getExternalTypeId(internalTypeId) : internalTypeId;
	}

	public Map<String, String> getNamespaceDeclarations(String type) {
		AttributeTypeMapping typeMapping = fInternalAttributeTypeMappings.get(type);
		// A new map is built on each call, so callers may modify the result without touching
		// stored declarations.
		HashMap<String, String> namespaceDeclarations = new HashMap<String, String>();
		if (typeMapping != null) {
			namespaceDeclarations.putAll(typeMapping.getNamespaceDeclarations());
		}
		if (fParentMapping != null) {
			// Parent entries are added last, so on a shared prefix the parent's URI overrides this
			// mapping's.
			namespaceDeclarations.putAll(fParentMapping.getNamespaceDeclarations(type));
		}
		return namespaceDeclarations;
	}
}
