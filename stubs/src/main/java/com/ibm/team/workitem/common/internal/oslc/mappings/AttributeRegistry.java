// Stand-in for the host platform's OSLC attribute registry: the attribute type descriptors by type id, and look-ups of their attributes by id or by property and version.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public class AttributeRegistry {

	private static final AttributeRegistry INSTANCE = new AttributeRegistry();

	private final java.util.Map<String, IAttributeTypeDescriptor> fTypes = new java.util.HashMap<String, IAttributeTypeDescriptor>();

	public static AttributeRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized IAttributeTypeDescriptor getTypeDescriptor(String attributeType) {
		return fTypes.get(attributeType);
	}

	public java.util.Collection<IAttributeDescriptor> getAttributeDescriptor(String attributeType) {
		IAttributeTypeDescriptor type = getTypeDescriptor(attributeType);
		return type == null ? java.util.Collections.<IAttributeDescriptor> emptyList() : type.getAttributeDescriptors();
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, String identifier) {
		for (IAttributeDescriptor descriptor : getAttributeDescriptor(attributeType)) {
			if (identifier.equals(descriptor.getInternalIdentifier()) || identifier.equals(descriptor.getPublicIdentifier()))
				return descriptor;
		}
		return null;
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, com.ibm.team.calm.foundation.common.Property property, com.ibm.team.calm.foundation.common.oslc.Version version) {
		for (IAttributeDescriptor descriptor : getAttributeDescriptor(attributeType)) {
			if (descriptor.matchesVersion(version) && property.equals(descriptor.getProperty(version)))
				return descriptor;
		}
		return null;
	}

	public com.ibm.team.calm.foundation.common.CustomNamespaceContext getNamespaceContext(String attributeType, com.ibm.team.calm.foundation.common.oslc.Version version) {
		IAttributeTypeDescriptor type = attributeType == null ? null : getTypeDescriptor(attributeType);
		return type == null ? getDefaultNamespaceContext() : type.getNamespaceContext(version);
	}

	/** The prefixes of the vocabularies that every OSLC document may use, for resources without an attribute type (such as errors). */
	private static com.ibm.team.calm.foundation.common.CustomNamespaceContext getDefaultNamespaceContext() {
		com.ibm.team.calm.foundation.common.CustomNamespaceContext context = new com.ibm.team.calm.foundation.common.CustomNamespaceContext();
		context.setPrefixSuggestion("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://www.w3.org/2000/01/rdf-schema#", "rdfs"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://purl.org/dc/terms/", "dcterms"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/ns/core#", "oslc"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/ns/cm#", "oslc_cmx"); //$NON-NLS-1$ //$NON-NLS-2$
		context.setPrefixSuggestion("http://open-services.net/xmlns/cm/1.0/", "oslc_cm"); //$NON-NLS-1$ //$NON-NLS-2$
		return context;
	}

	private final java.sql.Timestamp fLastModified = new java.sql.Timestamp(System.currentTimeMillis());

	/** When the registry was loaded, for the entity tags of resources made from it. */
	public java.sql.Timestamp getLastModified() {
		return fLastModified;
	}

	/** The attribute type descriptors served in the given OSLC version (the stand-in serves each type in every version). */
	public synchronized java.util.Collection<IAttributeTypeDescriptor> getTypeDescriptors(com.ibm.team.calm.foundation.common.oslc.Version version) {
		return new java.util.ArrayList<IAttributeTypeDescriptor>(fTypes.values());
	}

	public boolean hasAttributeType(String attributeType) {
		return getTypeDescriptor(attributeType) != null;
	}

	public IAttributeDescriptor getAttributeDescriptor(String attributeType, String namespaceURI, String name, com.ibm.team.calm.foundation.common.oslc.Version version) {
		return getAttributeDescriptor(attributeType, new com.ibm.team.calm.foundation.common.Property(namespaceURI, name), version);
	}
}
