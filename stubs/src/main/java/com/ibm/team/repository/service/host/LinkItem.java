// Stand-in for the host platform's stored links (AuditableLink, made by ILinkFactory): a link of a link
// type from a source to a target reference, kept as an item of the item store (item and state id,
// modified, modified by; a deleted link keeps its states, the last one archived); its references (links.internal.links.Reference) know the link they stand at. An EMF object,
// as EMF lists of links (a draft's links) hold only those.
package com.ibm.team.repository.service.host;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class LinkItem extends org.eclipse.emf.ecore.impl.MinimalEObjectImpl.Container implements AuditableLink {

	public static final IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType("AuditableLink", LinksPackage.eNS_URI); //$NON-NLS-1$

	private UUID fItemId;
	private UUID fStateId;
	private String fLinkTypeId;
	private IReference fSourceRef;
	private IReference fTargetRef;
	private java.util.Date fModified;
	private IContributorHandle fModifiedBy;
	private boolean fArchived;

	/** An empty link, for copies. */
	public LinkItem() {
	}

	/** A new link of the link type from source to target. */
	public LinkItem(String linkTypeId, IReference source, IReference target) {
		fItemId = UUID.generate();
		fLinkTypeId = linkTypeId;
		setSourceRef(source);
		setTargetRef(target);
	}

	/** The reference as one standing at this link. */
	private IReference bound(IReference reference) {
		return reference instanceof Reference && ((Reference) reference).getLink() != this ? ((Reference) reference).boundTo(this) : reference;
	}

	public void setSourceRef(IReference reference) {
		fSourceRef = bound(reference);
	}

	public void setTargetRef(IReference reference) {
		fTargetRef = bound(reference);
	}

	public IReference getSourceRef() {
		if (fSourceRef instanceof Reference && ((Reference) fSourceRef).getLink() != this) // a copy's references
			fSourceRef = ((Reference) fSourceRef).boundTo(this);
		return fSourceRef;
	}

	public IReference getTargetRef() {
		if (fTargetRef instanceof Reference && ((Reference) fTargetRef).getLink() != this)
			fTargetRef = ((Reference) fTargetRef).boundTo(this);
		return fTargetRef;
	}

	public String getLinkTypeId() {
		return fLinkTypeId;
	}

	public ILinkType getLinkType() {
		return ILinkTypeRegistry.INSTANCE.getLinkType(fLinkTypeId);
	}

	public IReference getOtherRef(IReference reference) {
		return getSourceRef().equals(reference) ? getTargetRef() : getSourceRef();
	}

	public IEndPointDescriptor getThisEndpointDescriptor(IReference reference) {
		ILinkType type = getLinkType();
		if (type == null)
			return null;
		return getSourceRef().equals(reference) ? type.getSourceEndPointDescriptor() : type.getTargetEndPointDescriptor();
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemType getItemType() {
		return ITEM_TYPE;
	}

	public Object getOrigin() {
		return null;
	}

	public java.util.Date modified() {
		return fModified;
	}

	public java.sql.Timestamp getModified() {
		return fModified == null ? null : new java.sql.Timestamp(fModified.getTime());
	}

	public IContributorHandle getModifiedBy() {
		return fModifiedBy;
	}

	public boolean isArchived() {
		return fArchived;
	}

	/** This state made the last one of a deleted link. */
	LinkItem archived() {
		fArchived = true;
		return this;
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public Object getWorkingCopy() {
		return ItemStore.copy(this);
	}

	public IItemHandle getItemHandle() {
		return ITEM_TYPE.createItemHandle(fItemId, fStateId);
	}

	/** Links are the same when they are states of the same link. */
	@Override
	public boolean equals(Object other) {
		return other instanceof LinkItem && fItemId.equals(((LinkItem) other).fItemId);
	}

	@Override
	public int hashCode() {
		return fItemId.hashCode();
	}

	@Override
	public String toString() {
		return fLinkTypeId + ':' + fSourceRef + "->" + fTargetRef; //$NON-NLS-1$
	}
}
