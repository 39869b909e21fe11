/*
 * Holds the metadata for one attribute: its identifier, value type, display name, owning type,
 * path, read-only and collection flags, and the identifiers it depends on. It has no setters, so
 * the registry adds an owner type or path by building a new descriptor.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

import org.eclipse.core.runtime.Assert;

public class AttributeDescriptor {

	private final String fIdentifier;
	private final String fAttributeType;
	private final String fDisplayName;
	private final String fOwnerType;
	private final String fEMFPath;
	private final String[] fDependencies;
	private final boolean fIsReadOnly;
	private final boolean fIsCollection;
	
	/**
	 * Identifier, attribute type and display name must be non-null, or Eclipse's Assert throws.
	 * Owner type, path and dependencies may be null. The registry's XML parser passes null for all
	 * three, so getDependencies can return null.
	 */
	public AttributeDescriptor(String ownerType, String identifier, String attributeType, 
			String displayName, String path, boolean readOnly, boolean isCollection, String... dependencies) {
		Assert.isNotNull(identifier);
		Assert.isNotNull(attributeType);
		Assert.isNotNull(displayName);
		fOwnerType = ownerType;
		fIdentifier = identifier;
		fAttributeType = attributeType;
		fDisplayName = displayName;
		fIsReadOnly = readOnly;
		fEMFPath = path;
		fDependencies = dependencies;
		fIsCollection = isCollection;
	}
	
	public String getOwnerType() {
		return fOwnerType;
	}
	
	public String getAttributeType() {
		return fAttributeType;
	}
	
	public String[] getDependencies() {
		return fDependencies;
	}
	
	public String getDisplayName() {
		return fDisplayName;
	}
	
	public String getIdentifier() {
		return fIdentifier;
	}

	public boolean isReadOnly() {
		return fIsReadOnly;
	}
	
	/**
	 * Null unless the descriptor came from a type reference with a path attribute.
	 */
	public String getEMFPath() {
		return fEMFPath;
	}

	public boolean isCollection() {
		return fIsCollection;
	}
}
