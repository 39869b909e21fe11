// Stand-in for the host platform's WorkItemReferences: the references of a work item by end point, with those created and deleted since it was read, and the links they came from.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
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
	private final List<ILink> fOriginalLinks;
	private final List<ILink> fCreatedLinks;
	private final List<ILink> fDeletedLinks;
	private final Map<IEndPointDescriptor, List<IReference>> fReferences = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();
	private final Map<IEndPointDescriptor, List<IReference>> fCreated = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();
	private final Map<IEndPointDescriptor, List<IReference>> fDeleted = new LinkedHashMap<IEndPointDescriptor, List<IReference>>();

	public WorkItemReferences(IWorkItem workItem) {
		this(workItem, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
	}

	public WorkItemReferences(IWorkItem workItem, Collection<?> links) {
		this(workItem, links, Collections.emptyList(), Collections.emptyList());
	}

	@SuppressWarnings("unchecked")
	public WorkItemReferences(IWorkItem workItem, Collection<?> originalLinks, Collection<?> createdLinks, Collection<?> deletedLinks) {
		fWorkItem = workItem;
		fOriginalLinks = new ArrayList<ILink>((Collection<ILink>) originalLinks);
		fCreatedLinks = new ArrayList<ILink>((Collection<ILink>) createdLinks);
		fDeletedLinks = new ArrayList<ILink>((Collection<ILink>) deletedLinks);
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
		List<IReference> list = map.get(endPoint);
		if (list == null) {
			list = new ArrayList<IReference>();
			map.put(endPoint, list);
		}
		return list;
	}

	private static IReference[] all(Map<IEndPointDescriptor, List<IReference>> map) {
		List<IReference> result = new ArrayList<IReference>();
		for (List<IReference> list : map.values())
			result.addAll(list);
		return result.toArray(new IReference[result.size()]);
	}

	public List<IEndPointDescriptor> getTypes() {
		return new ArrayList<IEndPointDescriptor>(fReferences.keySet());
	}

	public List<IReference> getReferences(IEndPointDescriptor endPoint) {
		List<IReference> list = fReferences.get(endPoint);
		return list == null ? new ArrayList<IReference>() : new ArrayList<IReference>(list);
	}

	public boolean hasReferences(IEndPointDescriptor endPoint) {
		return fReferences.get(endPoint) != null && !fReferences.get(endPoint).isEmpty();
	}

	public void add(IEndPointDescriptor endPoint, IReference reference) {
		list(fReferences, endPoint).add(reference);
		if (!list(fDeleted, endPoint).remove(reference))
			list(fCreated, endPoint).add(reference);
	}

	/** Removes the end point's references and adds this one. */
	public void set(IEndPointDescriptor endPoint, IReference reference) {
		for (IReference old : getReferences(endPoint))
			remove(old);
		add(endPoint, reference);
	}

	public void remove(IReference reference) {
		for (Map.Entry<IEndPointDescriptor, List<IReference>> entry : fReferences.entrySet()) {
			if (entry.getValue().remove(reference)) {
				if (!list(fCreated, entry.getKey()).remove(reference))
					list(fDeleted, entry.getKey()).add(reference);
				return;
			}
		}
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

	public Object remoteUpdate(Object arg0, boolean arg1) {
		return null;
	}

}
