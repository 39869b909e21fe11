// Stand-in for the host platform's link end point descriptors (the work item end points): an id, which
// end of its link it is, whether it holds one reference or many, and whether it refers to items.
package com.ibm.team.repository.service.host;

import java.net.URL;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;

public class EndPoint implements IEndPointDescriptor {

	private final String fId;
	private final boolean fTarget;
	private final boolean fSingleValued;
	private final IItemType fReferencedItemType;

	public EndPoint(String id, boolean target, boolean singleValued, IItemType referencedItemType) {
		fId = id;
		fTarget = target;
		fSingleValued = singleValued;
		fReferencedItemType = referencedItemType;
	}

	public String getId() {
		return fId;
	}

	public boolean isTarget() {
		return fTarget;
	}

	public boolean isSingleValued() {
		return fSingleValued;
	}

	public boolean isMultiValued() {
		return !fSingleValued;
	}

	public boolean isItemReference() {
		return fReferencedItemType != null;
	}

	public IItemType getReferencedItemType() {
		return fReferencedItemType;
	}

	public boolean checkReferencedItemType(IItemHandle item) {
		return fReferencedItemType != null && item != null && fReferencedItemType.equals(item.getItemType());
	}

	public ILinkType getLinkType() {
		return null;
	}

	public String getDisplayName() {
		return fId;
	}

	public URL getIcon() {
		return null;
	}

	@Override
	public String toString() {
		return fId;
	}
}
