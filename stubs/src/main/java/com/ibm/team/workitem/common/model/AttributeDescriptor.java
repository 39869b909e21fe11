// Stand-in for the host platform's AttributeDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

/** The description of a built-in attribute (see AttributeIdentifiers.ATTRIBUTE_DESCRIPTORS). */
public class AttributeDescriptor {

	private final String fIdentifier;
	private final String fAttributeType;
	private final String fDisplayName;
	private final boolean fReadOnly;
	private final String fFullTextKind;

	public AttributeDescriptor(String identifier, String attributeType, String displayName, boolean readOnly, String fullTextKind) {
		fIdentifier = identifier;
		fAttributeType = attributeType;
		fDisplayName = displayName;
		fReadOnly = readOnly;
		fFullTextKind = fullTextKind;
	}

	public Object getIdentifier() {
		return fIdentifier;
	}

	public String getAttributeType() {
		return fAttributeType;
	}

	public String getDisplayName() {
		return fDisplayName;
	}

	public boolean isReadOnly() {
		return fReadOnly;
	}

	public boolean isInternal() {
		return false;
	}

	public String getFullTextKind() {
		return fFullTextKind;
	}
}
