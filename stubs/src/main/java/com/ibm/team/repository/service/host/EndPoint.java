// Stand-in for the host platform's link end point descriptors (the work item end points): an id, which
// end of its link it is, whether it holds one reference or many, and whether it refers to items; and
// the registered link types (join and single), which LinkTypeRegistry answers.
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
	private LinkType fLinkType;

	public EndPoint(String id, boolean target, boolean singleValued, IItemType referencedItemType) {
		this(id, target, singleValued, referencedItemType, null);
		fLinkType = new LinkType(id, target ? null : this, target ? this : null);
	}

	private EndPoint(String id, boolean target, boolean singleValued, IItemType referencedItemType, LinkType linkType) {
		fId = id;
		fTarget = target;
		fSingleValued = singleValued;
		fReferencedItemType = referencedItemType;
		fLinkType = linkType;
	}

	/** The registered link types by id. */
	private static final java.util.Map<String, ILinkType> fgLinkTypes = new java.util.LinkedHashMap<String, ILinkType>();

	/** Makes the two ends (a source and a target) the ends of one link type of that id, and registers it. */
	public static void join(String linkTypeId, EndPoint source, EndPoint target) {
		source.fLinkType = target.fLinkType = new LinkType(linkTypeId, source, target);
		fgLinkTypes.put(linkTypeId, source.fLinkType);
	}

	/** Registers a link type of that id whose other end is a plain one referring to items of the given type. */
	public static void single(String linkTypeId, EndPoint end, IItemType otherItemType) {
		Plain other = new Plain(linkTypeId, !end.fTarget, otherItemType, null);
		LinkType type = new LinkType(linkTypeId, end.fTarget ? other : end, end.fTarget ? end : other);
		((EndPoint) other).fLinkType = end.fLinkType = type;
		fgLinkTypes.put(linkTypeId, type);
	}

	/** The registered link type of that id, or null. */
	public static ILinkType linkType(String linkTypeId) {
		return fgLinkTypes.get(linkTypeId);
	}

	/** All registered link types. */
	public static java.util.Collection<ILinkType> linkTypes() {
		return java.util.Collections.unmodifiableCollection(fgLinkTypes.values());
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
		return fLinkType;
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

	/** A link type: its id and its two ends (an end not given is a plain one of the same id on the other side). */
	static class LinkType implements ILinkType {
		private final String fLinkTypeId;
		private final IEndPointDescriptor fSource;
		private final IEndPointDescriptor fTarget;

		LinkType(String linkTypeId, EndPoint source, EndPoint target) {
			fLinkTypeId = linkTypeId;
			fSource = source != null ? source : new Plain(linkTypeId, false, this);
			fTarget = target != null ? target : new Plain(linkTypeId, true, this);
		}

		public IEndPointDescriptor getSourceEndPointDescriptor() {
			return fSource;
		}

		public IEndPointDescriptor getTargetEndPointDescriptor() {
			return fTarget;
		}

		public String getLinkTypeId() {
			return fLinkTypeId;
		}

		public boolean isInternal() {
			return false;
		}

		public boolean isConstrained() {
			return false;
		}
	}

	/** The other end of a link type that only one work item end point names. */
	static class Plain extends EndPoint {
		Plain(String id, boolean target, LinkType linkType) {
			super(id, target, false, null, linkType);
		}

		Plain(String id, boolean target, IItemType referencedItemType, LinkType linkType) {
			super(id, target, false, referencedItemType, linkType);
		}
	}
}
