// Stand-in for the host platform's WorkItemReferences: the references of a work item by end point, read from its links (the other end of each); references added or removed since then make the links to create and delete on save.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkItemReferences implements IWorkItemReferences {

	private final IWorkItem fWorkItem;
	private final List<ILink> fOriginalLinks = new ArrayList<ILink>();
	private final List<ILink> fCreatedLinks = new ArrayList<ILink>();
	private final List<ILink> fDeletedLinks = new ArrayList<ILink>();
	private final Map<IEndPointDescriptor, List<IReference>> fReferences = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();
	private final Map<IEndPointDescriptor, List<IReference>> fCreated = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();
	private final Map<IEndPointDescriptor, List<IReference>> fDeleted = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();

	public WorkItemReferences(IWorkItem workItem) {
		this(workItem, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	public WorkItemReferences(IWorkItem workItem, Collection<?> links) {
		this(workItem, links, Collections.emptyList(), Collections.emptyList());
	}

	/** The references of the stored links, less the deleted links' and with the created links'. */
	@SuppressWarnings("unchecked")
	public WorkItemReferences(IWorkItem workItem, Collection<?> originalLinks, Collection<?> createdLinks, Collection<?> deletedLinks) {
		fWorkItem = workItem;
		load((Collection<ILink>) originalLinks, (Collection<ILink>) deletedLinks);
		for (ILink link : (Collection<ILink>) createdLinks) {
			IEndPointDescriptor endPoint = otherEnd(link);
			if (endPoint != null) {
				IReference other = link.getOtherRef(thisRef(link));
				list(fReferences, endPoint).add(other);
				list(fCreated, endPoint).add(other);
				fCreatedLinks.add(link);
			}
		}
	}

	/** Takes the links as the stored ones, but those deleted; each deleted link (among them or not, as a link's history gives them) is a deleted reference. */
	private void load(Collection<ILink> links, Collection<ILink> deletedLinks) {
		fOriginalLinks.addAll(links);
		for (ILink link : links) {
			IEndPointDescriptor endPoint = otherEnd(link);
			if (endPoint != null && !deletedLinks.contains(link))
				list(fReferences, endPoint).add(link.getOtherRef(thisRef(link)));
		}
		for (ILink link : deletedLinks) {
			IEndPointDescriptor endPoint = otherEnd(link);
			if (endPoint != null) {
				list(fDeleted, endPoint).add(link.getOtherRef(thisRef(link)));
				fDeletedLinks.add(link);
			}
		}
	}

	/** Whether the reference names this work item. */
	private boolean isThis(IReference reference) {
		return reference != null && reference.isItemReference() && ((IItemReference) reference).getReferencedItem() != null
				&& ((IItemReference) reference).getReferencedItem().getItemId().equals(fWorkItem.getItemId());
	}

	/** The link's reference to this work item (its source where both ends name it). */
	private IReference thisRef(ILink link) {
		return isThis(link.getSourceRef()) ? link.getSourceRef() : link.getTargetRef();
	}

	/** The end point of the link's other end, or null where the link type is not registered or the link does not touch this work item. */
	private IEndPointDescriptor otherEnd(ILink link) {
		ILinkType type = link.getLinkType();
		if (type == null || fWorkItem == null)
			return null;
		if (isThis(link.getSourceRef()))
			return type.getTargetEndPointDescriptor();
		return isThis(link.getTargetRef()) ? type.getSourceEndPointDescriptor() : null;
	}

	public IWorkItem getWorkItem() {
		return fWorkItem;
	}

	public Collection<? extends ILink> getOriginalLinks() {
		return fOriginalLinks;
	}

	public List<ILink> getCreatedLinks() {
		return fCreatedLinks;
	}

	public List<ILink> getDeletedLinks() {
		return fDeletedLinks;
	}

	private static List<IReference> list(Map<IEndPointDescriptor, List<IReference>> map, IEndPointDescriptor endPoint) {
		List<IReference> list = map.get(key(endPoint));
		if (list == null) {
			list = new ArrayList<IReference>();
			map.put(key(endPoint), list);
		}
		return list;
	}

	/** The end point that holds the end point's references: a symmetric link type's target end holds those of both its ends. */
	private static IEndPointDescriptor key(IEndPointDescriptor endPoint) {
		return endPoint != null && WorkItemLinkTypes.isSymmetric(endPoint) ? endPoint.getLinkType().getTargetEndPointDescriptor() : endPoint;
	}

	private static IReference[] all(Map<IEndPointDescriptor, List<IReference>> map) {
		List<IReference> result = new ArrayList<IReference>();
		for (List<IReference> list : map.values())
			result.addAll(list);
		return result.toArray(new IReference[result.size()]);
	}

	public List<IEndPointDescriptor> getTypes() {
		List<IEndPointDescriptor> types = new ArrayList<IEndPointDescriptor>();
		for (Map.Entry<IEndPointDescriptor, List<IReference>> entry : fReferences.entrySet())
			if (!entry.getValue().isEmpty())
				types.add(entry.getKey());
		return types;
	}

	public List<IReference> getReferences(IEndPointDescriptor endPoint) {
		List<IReference> list = fReferences.get(key(endPoint));
		return list == null ? new ArrayList<IReference>() : new ArrayList<IReference>(list);
	}

	public boolean hasReferences(IEndPointDescriptor endPoint) {
		return fReferences.get(key(endPoint)) != null && !fReferences.get(key(endPoint)).isEmpty();
	}

	/**
	 * Adds the reference at the end point: one removed since the links were read, of the same label, comes back (its link is
	 * not deleted); else a new link joins this work item (labelled with its id and summary) and the reference,
	 * this work item at the other end.
	 */
	public void add(IEndPointDescriptor endPoint, IReference reference) {
		int deleted = list(fDeleted, endPoint).indexOf(reference);
		if (deleted >= 0 && java.util.Objects.equals(list(fDeleted, endPoint).get(deleted).getComment(), reference.getComment())) {
			IReference restored = list(fDeleted, endPoint).remove(deleted);
			fDeletedLinks.remove(restored.getLink());
			list(fReferences, endPoint).add(restored);
			return;
		}
		IReference self = WorkItemLinkTypes.createWorkItemReference(fWorkItem);
		String linkTypeId = endPoint.getLinkType().getLinkTypeId();
		ILink link = endPoint.isTarget() ? ILinkFactory.INSTANCE.createLink(linkTypeId, self, reference) : ILinkFactory.INSTANCE.createLink(linkTypeId, reference, self);
		IReference added = endPoint.isTarget() ? link.getTargetRef() : link.getSourceRef();
		fCreatedLinks.add(link);
		list(fReferences, endPoint).add(added);
		list(fCreated, endPoint).add(added);
	}

	/** Removes the end point's references and adds this one. */
	public void set(IEndPointDescriptor endPoint, IReference reference) {
		for (IReference old : getReferences(endPoint))
			remove(old);
		add(endPoint, reference);
	}

	/**
	 * Removes the reference (that one, else an equal one: to the same item or URI, of any end point): a created
	 * one's link is not made (that created one, not another equal one of another label); a stored one's link is deleted on save.
	 */
	public void remove(IReference reference) {
		if (!remove(reference, true))
			remove(reference, false);
	}

	private boolean remove(IReference reference, boolean same) {
		for (Map.Entry<IEndPointDescriptor, List<IReference>> entry : fReferences.entrySet()) {
			int index = -1;
			for (int i = 0; index < 0 && i < entry.getValue().size(); i++)
				if (same ? entry.getValue().get(i) == reference : entry.getValue().get(i).equals(reference))
					index = i;
			if (index < 0)
				continue;
			IReference removed = entry.getValue().remove(index);
			if (list(fCreated, entry.getKey()).removeIf(created -> created == removed)) {
				fCreatedLinks.remove(removed.getLink());
			} else {
				list(fDeleted, entry.getKey()).add(removed);
				if (removed.getLink() != null)
					fDeletedLinks.add(removed.getLink());
			}
			return true;
		}
		return false;
	}

	public List<IEndPointDescriptor> getChangedReferenceTypes() {
		Set<IEndPointDescriptor> changed = new LinkedHashSet<IEndPointDescriptor>();
		for (Map.Entry<IEndPointDescriptor, List<IReference>> entry : fCreated.entrySet())
			if (!entry.getValue().isEmpty())
				changed.add(entry.getKey());
		for (Map.Entry<IEndPointDescriptor, List<IReference>> entry : fDeleted.entrySet())
			if (!entry.getValue().isEmpty())
				changed.add(entry.getKey());
		return new ArrayList<IEndPointDescriptor>(changed);
	}

	public List<IReference> getCreatedReferences(IEndPointDescriptor endPoint) {
		return new ArrayList<IReference>(list(fCreated, endPoint));
	}

	public List<IReference> getDeletedReferences(IEndPointDescriptor endPoint) {
		return new ArrayList<IReference>(list(fDeleted, endPoint));
	}

	public IReference[] getCreatedReferences() {
		return all(fCreated);
	}

	public IReference[] getDeletedReferences() {
		return all(fDeleted);
	}

	/** After a save: the saved links are the stored ones, and nothing is created or deleted any more. */
	@SuppressWarnings("unchecked")
	public Object remoteUpdate(Object updatedLinks, boolean merge) {
		fOriginalLinks.clear();
		fCreatedLinks.clear();
		fDeletedLinks.clear();
		fReferences.clear();
		fCreated.clear();
		fDeleted.clear();
		load((Collection<ILink>) updatedLinks, Collections.<ILink> emptyList());
		return null;
	}
}
