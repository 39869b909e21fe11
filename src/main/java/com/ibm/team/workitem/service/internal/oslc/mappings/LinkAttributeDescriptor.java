/*
 * Presents a link end point as an attribute. The display name and writability are read from the
 * end point descriptor on each call. Owner type, identifier and namespace are fixed at
 * construction, and the attribute type is computed once there by ResourceUtils. The attribute is
 * always reported as a collection, and getEMFPath keeps the interface default of null.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import org.eclipse.core.runtime.Assert;

public class LinkAttributeDescriptor implements IAttributeDescriptor {
	private final IEndPointDescriptor fEndPoint;
	private final String  fOwnerType;
	private final String fIdentifier;
	private final String fNamespace;
	private final String fAttributeType;
	
	public LinkAttributeDescriptor(String ownerType, IEndPointDescriptor endPoint, String identifier, String namespace) {
		// Only the end point is checked, because the display name, read-only flag and attribute
		// type all read it; the owner type, identifier and namespace may be null.
		Assert.isNotNull(endPoint);
		
		fOwnerType = ownerType;
		fEndPoint = endPoint;
		fIdentifier = identifier;
		fNamespace = namespace;
		fAttributeType = ResourceUtils.getAttributeType(endPoint);
	}

	public IEndPointDescriptor getEndPointDescriptor() {
		return fEndPoint;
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
		return fEndPoint.getDisplayName();
	}

	@Override
	public String getIdentifier() {
		return fIdentifier;
	}

	@Override
	public boolean isReadOnly() {
		// Read-only exactly when the link type does not let users write this end point.
		return !WorkItemLinkTypes.isUserWritable(fEndPoint);
	}

	@Override
	public boolean isCollection() {
		return true;
	}

	public String getNamespace() {
		return fNamespace;
	}

	public String getQName() {
		// With a null namespace the identifier is returned unqualified.
		return Namespaces.qualify(getNamespace(), getIdentifier());
	}
}
