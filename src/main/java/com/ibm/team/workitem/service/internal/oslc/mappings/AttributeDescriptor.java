/*
 * Holds the metadata of one attribute: owner type, identifier, value type, display name, EMF path,
 * namespace, and read-only and collection flags. An instance is either created empty and filled
 * through the setters while the definitions file is parsed, or created in one step by the checking
 * constructor. getQName joins the namespace and identifier through Namespaces.qualify.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import org.eclipse.core.runtime.Assert;

public class AttributeDescriptor implements IAttributeDescriptor {

	private String fOwnerType;
	private String fIdentifier;
	private String fAttributeType;
	private String fDisplayName;
	private String fEMFPath;
	private String fNamespace;
	private boolean fIsReadOnly;
	private boolean fIsCollection;

	/**
	 * Leaves every field null or false. Identifier, type and display name must be set before
	 * AttributeRegistry copies this descriptor through the checking constructor, or that copy
	 * fails its assertions.
	 */
	public AttributeDescriptor() {
	}

	/**
	 * Identifier, attribute type and display name must be non-null. Owner type, path and namespace
	 * may be null.
	 */
	public AttributeDescriptor(String ownerType, String identifier, String attributeType, String displayName, String path, String namespace, boolean readOnly, boolean isCollection) {
		Assert.isNotNull(identifier);
		Assert.isNotNull(attributeType);
		Assert.isNotNull(displayName);
		fOwnerType = ownerType;
		fIdentifier = identifier;
		fAttributeType = attributeType;
		fDisplayName = displayName;
		fEMFPath = path;
		fNamespace = namespace;
		fIsReadOnly = readOnly;
		fIsCollection = isCollection;
	}

	@Override
	public String getOwnerType() {
		return fOwnerType;
	}

	@Override
	public String getAttributeType() {
		return fAttributeType;
	}

	@Override
	public String getDisplayName() {
		return fDisplayName;
	}
	
	@Override
	public String getIdentifier() {
		return fIdentifier;
	}

	@Override
	public boolean isReadOnly() {
		return fIsReadOnly;
	}

	@Override
	public String getEMFPath() {
		return fEMFPath;
	}

	@Override
	public boolean isCollection() {
		return fIsCollection;
	}

	@Override
	public String getNamespace() {
		return fNamespace;
	}

	public void setOwnerType(String ownerType) {
		fOwnerType = ownerType;
	}

	public void setIdentifier(String identifier) {
		fIdentifier = identifier;
	}

	public void setAttributeType(String attributeType) {
		fAttributeType = attributeType;
	}

	public void setDisplayName(String displayName) {
		fDisplayName = displayName;
	}

	public void setEMFPath(String emfPath) {
		fEMFPath = emfPath;
	}

	public void setReadOnly(boolean isReadOnly) {
		fIsReadOnly = isReadOnly;
	}

	public void setCollection(boolean isCollection) {
		fIsCollection = isCollection;
	}

	/**
	 * Stores the value as given. AttributeRegistry passes a resolved namespace URI here, not a
	 * prefix.
	 */
	public void setNamespace(String nsPrefix) {
		fNamespace = nsPrefix;
	}

	/**
	 * Returns a qualified name for this attribute.
	 * 
	 * @return the namespace-qualified identifier
	 */
	@Override
	public String getQName() {
		return Namespaces.qualify(getNamespace(), getIdentifier());
	}

}
