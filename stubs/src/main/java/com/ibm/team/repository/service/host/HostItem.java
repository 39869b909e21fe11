// Stand-in for the host platform's items that the host itself makes (contributors, project and team
// areas, development lines, iterations, categories of the seed): an item id, a state id, an item
// type and named properties. Callers see it through PlatformProxy as its item interfaces (e.g.
// IContributor and IContributorHandle): a getter getX() or isX() answers property "x", setX(v) sets
// it. Note for other developers: add a public method here (add only) where a getter needs more than
// its property; do not make this class implement the item interfaces.
package com.ibm.team.repository.service.host;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class HostItem {

	private final IItemType fItemType;
	private final Class<?>[] fInterfaces;
	private final UUID fItemId;
	private UUID fStateId;
	private final Map<String, Object> fProperties = new LinkedHashMap<String, Object>();

	public HostItem(IItemType itemType, UUID itemId, Class<?>... interfaces) {
		fItemType = itemType;
		fItemId = itemId;
		fInterfaces = interfaces;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public void setStateId(UUID stateId) {
		fStateId = stateId;
	}

	public IItemType getItemType() {
		return fItemType;
	}

	public Object get(String property) {
		return fProperties.get(property);
	}

	public HostItem set(String property, Object value) {
		fProperties.put(property, value);
		return this;
	}

	/** A copy with the same ids and properties: a working copy, or a stored state. */
	public Object getWorkingCopy() {
		HostItem copy = new HostItem(fItemType, fItemId, fInterfaces);
		copy.fStateId = fStateId;
		copy.fProperties.putAll(fProperties);
		return copy.asItem();
	}

	/** This item as its item interfaces. */
	public Object asItem() {
		return PlatformProxy.create(this, fInterfaces);
	}

	/** Answers a getter, is-method or setter that has no method here from the properties. */
	Object answer(Method method, Object[] arguments) {
		String name = method.getName();
		int prefix = name.startsWith("get") || name.startsWith("set") ? 3 : name.startsWith("is") ? 2 : 0; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (prefix == 0 || name.length() == prefix)
			return PlatformProxy.defaultValue(method.getReturnType());
		String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
		if (name.startsWith("set") && arguments.length == 1) { //$NON-NLS-1$
			fProperties.put(property, arguments[0]);
			return null;
		}
		Object value = fProperties.get(property);
		return value == null ? PlatformProxy.defaultValue(method.getReturnType()) : PlatformProxy.adapt(value, method.getReturnType());
	}

	/** IIteration.getLabel() and IDevelopmentLine.getLabel(): property "label", else the name. */
	public String getLabel() {
		Object label = fProperties.get("label"); //$NON-NLS-1$
		return label != null ? (String) label : (String) fProperties.get("name"); //$NON-NLS-1$
	}

	/** IItem.isComplete(): a host item holds all its properties. */
	public boolean isComplete() {
		return true;
	}

	/** IAuditable.modified(): property "modified". */
	public java.util.Date modified() {
		return (java.util.Date) fProperties.get("modified"); //$NON-NLS-1$
	}

	private static final Map<String, org.eclipse.emf.ecore.EClass> fgEClasses = new java.util.HashMap<String, org.eclipse.emf.ecore.EClass>();

	/** EObject.eClass(): one class for each item type, with a feature for each property that its items have. */
	public org.eclipse.emf.ecore.EClass eClass() {
		return eClass(fItemType == null ? "Item" : fItemType.getName(), fProperties.keySet()); //$NON-NLS-1$
	}

	/** The class of the items of that type name, with a feature for each of the properties (added to those it has). */
	public static org.eclipse.emf.ecore.EClass eClass(String name, java.util.Collection<String> properties) {
		synchronized (fgEClasses) {
			org.eclipse.emf.ecore.EClass eClass = fgEClasses.get(name);
			if (eClass == null) {
				// The classes made here belong to no EPackage, so their getEPackage() gives null.
				// EMF's generated item classes always have a package.
				eClass = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEClass();
				eClass.setName(name);
				fgEClasses.put(name, eClass);
			}
			for (String property : properties) {
				if (eClass.getEStructuralFeature(property) == null) {
					org.eclipse.emf.ecore.EAttribute feature = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEAttribute();
					feature.setName(property);
					feature.setEType(org.eclipse.emf.ecore.EcorePackage.Literals.EJAVA_OBJECT);
					eClass.getEStructuralFeatures().add(feature);
				}
			}
			return eClass;
		}
	}

	/** EObject.eGet(feature): the property of the feature's name. */
	public Object eGet(org.eclipse.emf.ecore.EStructuralFeature feature) {
		// A feature that no property has gives null here, and so does a feature of another class
		// with a known name. EMF's own eGet throws IllegalArgumentException for a feature that the
		// object's class does not have.
		return fProperties.get(feature.getName());
	}

	/** Whether the other handle names this item (IItemHandle.sameItemId). */
	public boolean sameItemId(Object other) {
		Object backing = PlatformProxy.unwrap(other);
		if (backing instanceof HostItem)
			return fItemId.equals(((HostItem) backing).fItemId);
		return other instanceof com.ibm.team.repository.common.IItemHandle && fItemId.equals(((com.ibm.team.repository.common.IItemHandle) other).getItemId());
	}

	/**
	 * IProjectArea.getTeamAreaHierarchy(): the team areas of property "teamAreas", each over the team
	 * areas of its own "teamAreas", with its "developmentLine".
	 */
	public com.ibm.team.process.common.ITeamAreaHierarchy getTeamAreaHierarchy() {
		final Map<UUID, HostItem> areas = new LinkedHashMap<UUID, HostItem>();
		final Map<UUID, HostItem> parents = new java.util.HashMap<UUID, HostItem>();
		collectTeamAreas(this, null, areas, parents);
		return new com.ibm.team.process.common.ITeamAreaHierarchy() {
			private HostItem area(Object handle) {
				return handle == null ? null : areas.get(((com.ibm.team.repository.common.IItemHandle) handle).getItemId());
			}

			private java.util.Set<com.ibm.team.process.common.ITeamAreaHandle> under(HostItem parent) {
				java.util.Set<com.ibm.team.process.common.ITeamAreaHandle> children = new java.util.LinkedHashSet<com.ibm.team.process.common.ITeamAreaHandle>();
				for (HostItem area : areas.values())
					if (parents.get(area.getItemId()) == parent)
						children.add((com.ibm.team.process.common.ITeamAreaHandle) area.asItem());
				return children;
			}

			public com.ibm.team.process.common.IDevelopmentLineHandle getDevelopmentLine(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
				HostItem area = area(teamArea);
				// a team area without a line of its own is on the project development line, as the process service answers
				return area == null ? null : (com.ibm.team.process.common.IDevelopmentLineHandle) (area.get("developmentLine") != null ? area.get("developmentLine") : get("projectDevelopmentLine")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			public java.util.Set<com.ibm.team.process.common.ITeamAreaHandle> getRoots() {
				return under(null);
			}

			public java.util.Set<com.ibm.team.process.common.ITeamAreaHandle> getChildren(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
				HostItem area = area(teamArea);
				return area == null ? new java.util.HashSet<com.ibm.team.process.common.ITeamAreaHandle>() : under(area);
			}

			public com.ibm.team.process.common.ITeamAreaHandle getParent(com.ibm.team.process.common.ITeamAreaHandle teamArea) {
				HostItem parent = teamArea == null ? null : parents.get(teamArea.getItemId());
				return parent == null ? null : (com.ibm.team.process.common.ITeamAreaHandle) parent.asItem();
			}

			public java.util.List<com.ibm.team.process.common.ITeamAreaHandle> getTeamAreas() {
				java.util.List<com.ibm.team.process.common.ITeamAreaHandle> all = new java.util.ArrayList<com.ibm.team.process.common.ITeamAreaHandle>();
				for (HostItem area : areas.values())
					all.add((com.ibm.team.process.common.ITeamAreaHandle) area.asItem());
				return all;
			}
		};
	}

	private static void collectTeamAreas(HostItem owner, HostItem parent, Map<UUID, HostItem> areas, Map<UUID, HostItem> parents) {
		Object children = owner.get("teamAreas"); //$NON-NLS-1$
		if (!(children instanceof java.util.List))
			return;
		for (Object child : (java.util.List<?>) children) {
			HostItem area = (HostItem) PlatformProxy.unwrap(child);
			areas.put(area.getItemId(), area);
			parents.put(area.getItemId(), parent);
			collectTeamAreas(area, area, areas, parents);
		}
	}

	/** IExtensibleItem.getStringExtension(key): the value of the key in property "stringExtensions". */
	public String getStringExtension(String key) {
		Object extensions = fProperties.get("stringExtensions"); //$NON-NLS-1$
		return extensions == null ? null : (String) ((Map<?, ?>) extensions).get(key);
	}

	/** IExtensibleItem.setStringExtension(key, value): a copy of property "stringExtensions" with the value of the key. */
	public void setStringExtension(String key, String value) {
		Map<Object, Object> extensions = new LinkedHashMap<Object, Object>();
		if (fProperties.get("stringExtensions") != null) //$NON-NLS-1$
			extensions.putAll((Map<?, ?>) fProperties.get("stringExtensions")); //$NON-NLS-1$
		extensions.put(key, value);
		fProperties.put("stringExtensions", extensions); //$NON-NLS-1$
	}

	private boolean fOwnProcessData;

	/**
	 * IProcessContainer.getProcessData(): property "processData", copied on the first call on this
	 * item, so that a change to the map (e.g. a new process specification) stays with this copy until
	 * it is saved.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getProcessData() {
		if (!fOwnProcessData) {
			Object data = fProperties.get("processData"); //$NON-NLS-1$
			fProperties.put("processData", data == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>((Map<String, Object>) data)); //$NON-NLS-1$
			fOwnProcessData = true;
		}
		return (Map<String, Object>) fProperties.get("processData"); //$NON-NLS-1$
	}

	/** IProjectArea.addAttachment: the attachment's item id joins property "attachments"; saved with the area. */
	public void addAttachment(Object attachment) {
		java.util.List<UUID> ids = new java.util.ArrayList<UUID>(getAttachmentIds());
		ids.add(((com.ibm.team.repository.common.IItemHandle) attachment).getItemId());
		fProperties.put("attachments", ids); //$NON-NLS-1$
	}

	/** IProjectArea.removeAttachment: the attachment's item id leaves property "attachments". */
	public void removeAttachment(Object attachment) {
		java.util.List<UUID> ids = new java.util.ArrayList<UUID>(getAttachmentIds());
		ids.remove(((com.ibm.team.repository.common.IItemHandle) attachment).getItemId());
		fProperties.put("attachments", ids); //$NON-NLS-1$
	}

	/** The item ids of the process attachments of this container. */
	@SuppressWarnings("unchecked")
	public java.util.List<UUID> getAttachmentIds() {
		Object ids = fProperties.get("attachments"); //$NON-NLS-1$
		return ids == null ? java.util.Collections.<UUID> emptyList() : (java.util.List<UUID>) ids;
	}
}
