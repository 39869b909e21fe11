/*
 * Loads an XML file of namespace, attribute and type definitions once and caches it, then answers
 * lookups of attribute descriptors by type and identifier. AttributeHandler receives a callback
 * for each matching element path: ns elements fill the prefix-to-URI map, attribute elements
 * collect declarations by refId, and each type element registers an AttributeTypeDescriptor that
 * copies the declarations it references along with their own EMF path. After parsing, link types
 * whose ends refer to work items are added to the "workItem" type as link attributes. These
 * attributes are named through the work item id and namespace maps that the map elements fill. The
 * private setters run only while the registry loads; the public methods only read.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.FileLocator;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.util.XMLParseException;
import com.ibm.team.workitem.service.internal.util.XMLParserUtil;
import com.ibm.team.workitem.service.internal.util.XMLPath;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;

/**
 * Provides mapping information for attribute definitions.
 * 
 *  @see IAttribute
 */
public class AttributeRegistry {

	/**
	 * Utility class for describing a mapping
	 * of a represenation type (e.g. oslc_cm:ChangeRequest) to
	 * a resource (e.g. a work item).
	 * It maps all attributes available for this representation
	 * to a certain EMF path in the resource type.
	 */
	public static class AttributeTypeDescriptor {
		
		/**
		 * Keyed by attribute identifier. Because it is a LinkedHashMap, attributes are listed in
		 * the order their references appeared, followed by the link attributes. A later descriptor
		 * with the same identifier replaces the value but keeps the original position.
		 */
		private final Map<String, IAttributeDescriptor> fAttributeDescriptors;

		private final String fTypeId;
		private final String fId;
		private final String fNsRef;
		
		/**
		 * Construction registers the descriptor in the registry under typeId, so a second type
		 * element with the same attributeType replaces the first one. typeId must be non-null; id
		 * and nsRef may be null.
		 */
		private AttributeTypeDescriptor(AttributeRegistry registry, String typeId, String id, String nsRef) {
			fAttributeDescriptors = new LinkedHashMap<String, IAttributeDescriptor>();
			Assert.isNotNull(typeId);
			registry.fTypeDescriptors.put(typeId, this);
			fTypeId = typeId;
			fId = id;
			fNsRef = nsRef;
		}

		public String getAttributeType() {
			return fTypeId;
		}

		public String getIdentifier() {
			// Falls back to the attribute type when the type element had no id attribute. For
			// example, attributeType "workItem" with no id gives "workItem".
			return fId == null ? fTypeId : fId;
		}
		
		public String getNamespace() {
			return fNsRef;
		}
		
		private void addAttributeDescriptor(AttributeDescriptor descriptor, String referencePath) {
			// Copies the shared declaration instead of storing it, so a declaration referenced
			// from two types gets its own owner type and EMF path in each. The copying constructor
			// asserts identifier, type and display name, so an incomplete declaration fails here,
			// when it is referenced.
			AttributeDescriptor attribute = new AttributeDescriptor(fTypeId, descriptor.getIdentifier(), descriptor.getAttributeType(), descriptor.getDisplayName(), referencePath, descriptor.getNamespace(), descriptor.isReadOnly(), descriptor.isCollection());
			fAttributeDescriptors.put(attribute.getIdentifier(), attribute);
		}
		
		private void addAttributeDescriptor(LinkAttributeDescriptor descriptor) {
			// Stored as given. Because the map is keyed by identifier, this replaces a declared
			// attribute with the same identifier.
			fAttributeDescriptors.put(descriptor.getIdentifier(), descriptor);
		}

		public IAttributeDescriptor getAttributeDescriptor(String identifier) {
			return fAttributeDescriptors.get(identifier);
		}
		
		public Collection<IAttributeDescriptor> getAttributeDescriptors() {
			// Returns the map's live values view, not a copy.
			return fAttributeDescriptors.values();
		}
	}
	
	
	/**
	 * Handler for parsing the XML attribute definitions file.
	 */
	public static class AttributeHandler {
			
		//general references
		private static final String REF_ID = "refId"; //$NON-NLS-1$
		
		private static final String ID = "id"; //$NON-NLS-1$
		private static final String PATH = "path";  //$NON-NLS-1$
		private static final String FROM = "from";  //$NON-NLS-1$
		private static final String TO = "to";  //$NON-NLS-1$
		private static final String NS_REF= "ns";  //$NON-NLS-1$

		// namespace definition
		private static final String NS_PREFIX = "prefix"; //$NON-NLS-1$
		private static final String NS_URI = "uri"; //$NON-NLS-1$
		private static final String DEFAULT = "default"; //$NON-NLS-1$

		//type definition attributes
		private static final String ATTRIBUTE_TYPE = "attributeType"; //$NON-NLS-1$
		
		private final AttributeRegistry fRegistry;
		/**
		 * refId mapped to the declarations collected so far; types look them up by refId.
		 */
		private final Map<String, AttributeDescriptor> fAttributes;
		/**
		 * Prefix of the last ns element marked default, or null when none was marked so far.
		 */
		private String fDefaultNs;
	
		private AttributeHandler(AttributeRegistry registry) {
			fAttributes = new HashMap<String, AttributeDescriptor>();
			fRegistry = registry;
		}
		
		@XMLPath("/configuration/namespaces/ns")
		public void handleNamespace(Attributes attributes) {
			String prefix = attributes.getValue(NS_PREFIX);
			String uri = attributes.getValue(NS_URI);
			// parseBoolean gives false for a missing attribute, so only an explicit true makes the
			// prefix the default, and the last one marked wins. The other handlers read the
			// default at the moment they run, so ns elements must come before the attributes and
			// types that rely on it.
			Boolean isDefault = Boolean.parseBoolean(attributes.getValue(DEFAULT));
			Assert.isNotNull(prefix);
			Assert.isNotNull(uri);
			if (isDefault) {
				fDefaultNs = prefix;
			}
			fRegistry.declareNamespace(prefix, uri);
		}
		
		@XMLPath("/configuration/attributes/attribute")
		public AttributeDescriptor handleAttributeDeclaration(Attributes attributes) {
			// refId must be unique among declarations. The descriptor starts empty; the handlers
			// for its child elements take an AttributeDescriptor parent and set its fields.
			String referenceId = attributes.getValue(REF_ID);
			Assert.isNotNull(referenceId);
			Assert.isTrue(!fAttributes.containsKey(referenceId), referenceId);
			AttributeDescriptor descriptor = new AttributeDescriptor();
			fAttributes.put(referenceId, descriptor);
			return descriptor;
		}

		@XMLPath("/configuration/attributes/attribute/identifier#content")
		public void handleAttributeId(Attributes attributes, String content, AttributeDescriptor parent) {
			Assert.isNotNull(content);
			// Resolves the ns prefix, or the default prefix when it is absent, and stores the
			// resulting URI. An undeclared prefix gives null.
			String nsUri = getNamespace(attributes.getValue(NS_REF));
			parent.setIdentifier(content);
			parent.setNamespace(nsUri);
		}

		@XMLPath("/configuration/attributes/attribute/type#content")
		public void handleAttributeType(Attributes attributes, String content, AttributeDescriptor parent) {
			Assert.isNotNull(content);
			parent.setAttributeType(content);
		}

		@XMLPath("/configuration/attributes/attribute/name#content")
		public void handleAttributeName(Attributes attributes, String content, AttributeDescriptor parent) {
			Assert.isNotNull(content);
			parent.setDisplayName(content);
		}

		@XMLPath("/configuration/attributes/attribute/isCollection#content")
		public void handleAttributeIsCollection(Attributes attributes, String content, AttributeDescriptor parent) {
			Assert.isNotNull(content);
			// Any text other than "true", ignoring case, gives false.
			parent.setCollection(Boolean.parseBoolean(content));
		}

		@XMLPath("/configuration/attributes/attribute/isReadOnly#content")
		public void handleAttributeIsReadOnly(Attributes attributes, String content, AttributeDescriptor parent) {
			Assert.isNotNull(content);
			parent.setReadOnly(Boolean.parseBoolean(content));
		}

		@XMLPath("/configuration/types/type")
		public AttributeTypeDescriptor handleType(Attributes attributes) {
			String typeId = attributes.getValue(ATTRIBUTE_TYPE);
			String id = attributes.getValue(ID);
			String nsUri = getNamespace(attributes.getValue(NS_REF));
			Assert.isNotNull(typeId);
			// Returns the new type descriptor; the reference and map handlers receive an
			// AttributeTypeDescriptor as their parent.
			return new AttributeTypeDescriptor(fRegistry, typeId, id, nsUri);
		}

		@XMLPath("/configuration/types/type/reference#content")
		public void handleReference(Attributes attributes, String content, AttributeTypeDescriptor parent) {
			// content is a refId, so that attribute must be declared earlier in the file, or the
			// assertion fails. When the path attribute is absent, the copied EMF path is null.
			String emfPath = attributes.getValue(PATH);
			AttributeDescriptor attributeDescriptor = fAttributes.get(content);
			Assert.isNotNull(attributeDescriptor, content); 
			parent.addAttributeDescriptor(attributeDescriptor, emfPath); 
		}
		
		@XMLPath("/configuration/types/type/map")
		public void handleMapping(Attributes attributes, AttributeTypeDescriptor parent) {
			// Only map elements inside the type whose attributeType is "workItem" are used; all
			// others are ignored. The ns attribute is a prefix and falls back to the default
			// prefix.
			if ("workItem".equals(parent.getAttributeType())) { //$NON-NLS-1$
				String from = attributes.getValue(FROM);
				String to = attributes.getValue(TO);
				String ns = attributes.getValue(NS_REF);
				Assert.isNotNull(from);
				Assert.isNotNull(to);
				fRegistry.setWorkItemIdMapping(from, to, ns == null ? fDefaultNs : ns);
			}
		}
		
		private String getNamespace(String nsPrefix) {
			return fRegistry.getNamespace(nsPrefix == null ? fDefaultNs : nsPrefix);
		}
		
	}
	
	private static AttributeRegistry fgRegistry;

	public static synchronized AttributeRegistry getInstance() {
		
		// Loaded on the first call while holding the class lock. Later calls return the cached
		// instance, even when parsing failed.
		if (fgRegistry == null) {
	        URL url = FileLocator.find("com.ibm.team.workitem.service", new Path("resources/rest/oslc-attribute-definitions.xml")); //$NON-NLS-1$ //$NON-NLS-2$
			fgRegistry = readRegistry(url);
			fgRegistry.readLinkAttributes();
		}

		return fgRegistry;
	}
	

	private static AttributeRegistry readRegistry(URL url) {
		AttributeRegistry registry = new AttributeRegistry();

		try {	
			// Parse failures are logged, not thrown. The registry is still returned with what was
			// read before the error, and its last-modified timestamp stays null.
			XMLParserUtil parser = new XMLParserUtil(new AttributeHandler(registry));
			parser.parse(url);
			registry.readLinkAttributes();
			registry.setLastModified(System.currentTimeMillis());
		} catch (XMLParseException x) {
			WorkItemServicePlugin.getDefault().log(Messages.getServerString("AttributeRegistry.ATTR_DEF_PARSING_FAILED"), x); //$NON-NLS-1$
		}
		
		return registry;
	}
	
	private AttributeRegistry() {
		fTypeDescriptors  = new HashMap<String, AttributeTypeDescriptor>();
		fNamespaceByPrefix = new HashMap<String, String>();
		fWorkItemIdMap = new HashMap<String, String>();
		fWorkItemNsMap = new HashMap<String, String>();
	}

	/**
	 * attributeType mapped to its type descriptor; each AttributeTypeDescriptor constructor adds
	 * itself here.
	 */
	private final Map<String, AttributeTypeDescriptor> fTypeDescriptors;
	private final Map<String, String> fNamespaceByPrefix;
	/**
	 * Internal work item attribute id mapped to the external identifier given by a map element.
	 */
	private final Map<String, String> fWorkItemIdMap;
	/**
	 * Same keys as the id map, mapped to namespace URIs; there is an entry only for mappings that
	 * had a prefix.
	 */
	private final Map<String, String> fWorkItemNsMap;

	private Timestamp fLastModified;
	
	/**
	 * Answers whether the specified attribute type is supported by this
	 * registry.
	 * 
	 * @param attributeType
	 * @return whether the attribute type is known
	 */
	public boolean hasAttributeType(String attributeType) {
		if (fTypeDescriptors.get(attributeType) != null) {
			return true;
		}
		return false;
	}
	
	public AttributeTypeDescriptor getTypeDescriptor(String attributeType) {
		return fTypeDescriptors.get(attributeType);
	}
	
	/**
	 * Returns all attributes for the specified type.
	 * 
	 * @param attributeType
	 * @return the attribute descriptors, or an empty collection if the type is unknown
	 */
	public Collection<IAttributeDescriptor> getAttributes(String attributeType) {
		AttributeTypeDescriptor typeMapping = fTypeDescriptors.get(attributeType);
		// An unknown type gives an immutable empty list; a known type gives the live values view.
		return typeMapping != null ? typeMapping.getAttributeDescriptors() : Collections.emptyList();
	}

	/**
	 * Returns the attribute descriptor for the specified identifier. The
	 * method will return <code>null</code> if the identifier is not known.
	 * 
	 * @param attributeType
	 *            the attribute type identifier
	 * @param attributeId
	 *            the identifier of the attribute to look up.
	 * @return the descriptor for the attribute, or <code>null</code>
	 */
	public IAttributeDescriptor getAttributeDescriptor(String attributeType, String attributeId) {
		AttributeTypeDescriptor typeMapping = fTypeDescriptors.get(attributeType);
		return typeMapping != null ? typeMapping.getAttributeDescriptor(attributeId) : null;
	}
	
	private String getNamespace(String nsPrefix) {
		return fNamespaceByPrefix.get(nsPrefix);
	}
	
	private void declareNamespace(String prefix, String uri) {
		fNamespaceByPrefix.put(prefix, uri);
	}

	/**
	 * Returns the timestamp of the last load or refresh.
	 * 
	 * @return A timestamp or null, in case the registry was not (yet) loaded.
	 */
	public Timestamp getLastModified() {
		return fLastModified;
	}
	
	public String getExternalWorkItemAttributeId(String internalId) {
		String id = fWorkItemIdMap.get(internalId);
		// Ids without a mapping pass through unchanged.
		return id != null ? id : internalId;
	}
	
	public String getExternalWorkItemAttributeNamespace(String internalId) {
		// null for ids that have no mapping or that were mapped without a namespace.
		return fWorkItemNsMap.get(internalId);
	}
	
	public String getInternalAttributeIdentifier(String attributeType, String identifier, String nsUri) {

		// For work items, the identifier is treated as an external id and found by scanning the id
		// map's values. If several internal ids share it, HashMap iteration order decides which
		// key is returned, and no match gives null. Other types look the identifier up directly
		// among their own descriptors.
		if ("workItem".equals(attributeType)) { //$NON-NLS-1$
			for (Map.Entry<String, String> entry : fWorkItemIdMap.entrySet()) {
			    if (entry.getValue().equals(identifier)) {
			        return entry.getKey();
			    }
			}
		} else {
			IAttributeDescriptor descriptor = getAttributeDescriptor(attributeType, identifier);
			return descriptor != null ? descriptor.getIdentifier() : null;
		}
	
		return null;
	}

	private void setLastModified(long lastModified) {
		fLastModified = new Timestamp(lastModified);
	}
	
	private void setWorkItemIdMapping(String identifier, String externalId, String ns) {
		// The from name is converted through WorkItemAttributes into the internal id form that the
		// lookups use as their key.
		String internalId = WorkItemAttributes.getAttributeId(Identifier.create(IAttribute.class, identifier));
		fWorkItemIdMap.put(internalId, externalId);
		if (ns != null) {
			// ns is a prefix here. It must already be declared, and the value stored is its URI.
			Assert.isTrue(fNamespaceByPrefix.containsKey(ns), ns);
			fWorkItemNsMap.put(internalId, fNamespaceByPrefix.get(ns));
		}
	}
	
	private void readLinkAttributes() {
		// Link attributes are added to the "workItem" type, so the definitions file is expected to
		// define that type.
		AttributeTypeDescriptor workItemTypeDescriptor = fTypeDescriptors.get("workItem"); //$NON-NLS-1$
		Collection<ILinkType> links = ILinkTypeRegistry.INSTANCE.allEntries();
		for (ILinkType linkType : links) {
			IEndPointDescriptor source = linkType.getSourceEndPointDescriptor();
			IEndPointDescriptor target = linkType.getTargetEndPointDescriptor();
			
			// Each link type can add up to two attributes. Its target end is added when the source
			// end refers to work items. For non-symmetric types, its source end is also added when
			// the target end refers to work items.
			if (isSupported(source, target)) {
				workItemTypeDescriptor.addAttributeDescriptor(createLinkAttribute(target));
			}
			
			if (!WorkItemLinkTypes.isSymmetric(source) && isSupported(target, source)) {
				workItemTypeDescriptor.addAttributeDescriptor(createLinkAttribute(source));
			}
		}
	}

	private LinkAttributeDescriptor createLinkAttribute(IEndPointDescriptor endPoint) {
		// Identifier and namespace come from the work item maps, so a map element whose from names
		// this link id renames the attribute. Without such an element, the link id itself is used
		// together with a fixed namespace URI.
		String internalId = getIdentifier(endPoint);
		String identifier = getExternalWorkItemAttributeId(internalId);
		String ns = getExternalWorkItemAttributeNamespace(internalId);
		return new LinkAttributeDescriptor("workItem", endPoint, identifier, ns == null ? "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/" : ns); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** For now we support only work item types */
	private boolean isSupported(IEndPointDescriptor source, IEndPointDescriptor target) {

		// Compares the referenced item type by reference with the work item item type.
		if (source.getReferencedItemType() == IWorkItem.ITEM_TYPE) {
			return true;
		}
		return false;
	}
	
	private String getIdentifier(IEndPointDescriptor endPoint) {
		String endPointId = endPoint.getId();
		// An end without an id gets "s" or "t" by direction. For a link type id L, an id-less
		// target end yields "L.t" and its source end "L.s".
		if (endPointId == null) { // this is an internal id for oslc only
			endPointId = endPoint.isSource() ? "s" : "t"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return String.format("%s.%s", endPoint.getLinkType().getLinkTypeId(), endPointId); //$NON-NLS-1$
	}
	
}
