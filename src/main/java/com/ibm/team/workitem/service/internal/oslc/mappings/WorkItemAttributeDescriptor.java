/*
 * Adapts a work item IAttribute to the descriptor interface, always with owner type "workItem". At
 * construction the registry is asked for an external id and namespace for the attribute's
 * identifier. When these exist, they replace the attribute's own identifier and the RTC_CM
 * namespace. Type, display name and read-only flag come straight from the attribute.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;

import org.eclipse.core.runtime.Assert;

public class WorkItemAttributeDescriptor implements IAttributeDescriptor {
	private IAttribute fAttribute;
	private String fExternalAttributeId;
	private String fNamespace;
	
	public WorkItemAttributeDescriptor(IAttribute attribute) {
		Assert.isNotNull(attribute);
		
		fAttribute = attribute;
		AttributeRegistry registry = AttributeRegistry.getInstance();
		// Both external values are resolved once here, so registry changes made later are not seen
		// by this descriptor.
		fExternalAttributeId = registry.getExternalWorkItemAttributeId(attribute.getIdentifier());
		fNamespace = registry.getExternalWorkItemAttributeNamespace(attribute.getIdentifier());
	}
	
	public IAttribute getAttribute() {
		return fAttribute;
	}

	public String getOwnerType() {
		return "workItem";
	}

	public String getAttributeType() {
		return fAttribute.getAttributeType();
	}

	public String getDisplayName() {
		return fAttribute.getDisplayName();
	}

	public String getIdentifier() {
		return (fExternalAttributeId != null) ? fExternalAttributeId : fAttribute.getIdentifier();
	}

	public boolean isReadOnly() {
		return fAttribute.isReadOnly();
	}

	public boolean isCollection() {
		// A collection exactly when the attribute type is a list type.
		return AttributeTypes.isListAttributeType(getAttributeType());
	}
	
	public String getNamespace() {
		return (fNamespace == null) ? Namespaces.RTC_CM : fNamespace;
	}

	public String getQName() {
		// For example, with no external id or namespace this gives "rtc_cm:" followed by the
		// attribute's own identifier.
		return Namespaces.qualify(getNamespace(), getIdentifier());
	}
}
