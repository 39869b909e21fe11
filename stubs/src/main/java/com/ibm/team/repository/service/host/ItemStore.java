// Stand-in for the host platform's repository: the in-memory item store behind IRepositoryItemService
// and IItemService. Items are kept by item id, one copy per saved state (old states stay); a save
// gives the new state a fresh state id, and a fetch hands out a copy. A transaction that fails undoes its saves and deletes
// (PlatformServices.Transactions). Note for other developers: the
// services reach this class through PlatformProxy by method name and parameters; add a public method
// here (add only) when a caller needs one, and do not make this class implement the interfaces.
package com.ibm.team.repository.service.host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.ItemProxy;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public class ItemStore {

	/** Every state of each item, oldest first, by item id. */
	private final Map<UUID, List<Object>> fStates = new LinkedHashMap<UUID, List<Object>>();

	/** The current state of the item, or ItemNotFoundException. */
	public synchronized Object fetchItem(IItemHandle handle, String[] properties) throws ItemNotFoundException {
		// The properties argument is ignored here, and a copy of the whole current state comes
		// back. The platform's item service instead fills in only the named properties unless a
		// complete fetch is asked for.
		return copy(current(handle.getItemId()));
	}

	/** The state the handle names (its state id), or the current one where it names none. */
	public synchronized Object fetchState(IItemHandle handle, String[] properties) throws ItemNotFoundException {
		if (handle.getStateId() == null)
			return fetchItem(handle, properties);
		for (Object state : states(handle.getItemId()))
			if (handle.getStateId().equals(stateId(state)))
				return copy(state);
		throw new ItemNotFoundException("No state " + handle.getStateId() + " of item " + handle.getItemId()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The current state of each item, null where the item is not there. */
	public synchronized Object[] fetchItems(IItemHandle[] handles, String[] properties) {
		// As in fetchItem, the properties are ignored, so each entry is a full copy rather than a
		// partial item.
		Object[] result = new Object[handles.length];
		for (int i = 0; i < handles.length; i++) {
			List<Object> states = fStates.get(handles[i].getItemId());
			result[i] = states == null ? null : copy(states.get(states.size() - 1));
		}
		return result;
	}

	/** Every state of the item, oldest first, as handles. */
	public synchronized Object[] fetchAllStates(IItemHandle handle) throws ItemNotFoundException {
		List<Object> result = new ArrayList<Object>();
		for (Object state : states(handle.getItemId()))
			result.add(copy(state));
		return result.toArray();
	}

	public synchronized boolean itemExists(IItemHandle handle) {
		return fStates.containsKey(handle.getItemId());
	}

	/**
	 * Stores a new state of the item and answers it. The item must be new, or a copy of the current
	 * state (same state id); a copy of an older state is stale.
	 */
	public synchronized Object saveItem(Object item) throws TeamRepositoryException {
		UUID itemId = ((IItemHandle) item).getItemId();
		List<Object> states = fStates.get(itemId);
		UUID base = ((IItemHandle) item).getStateId();
		if (states != null && base != null && !base.equals(stateId(states.get(states.size() - 1))))
			throw new StaleDataException("Item " + itemId + " was changed since state " + base); //$NON-NLS-1$ //$NON-NLS-2$
		Object state = copy(item);
		setStateId(state, UUID.generate());
		if (states != null && PlatformProxy.unwrap(state) instanceof HostItem) // a host item's getPredecessorState(): the state it replaces
			((HostItem) PlatformProxy.unwrap(state)).set("predecessorState", ((HostItem) PlatformProxy.unwrap(state)).getItemType().createItemHandle(itemId, stateId(states.get(states.size() - 1)))); //$NON-NLS-1$
		if (state instanceof com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) // so is a work item's, none for a new one
			((com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) state).setPredecessorState(states == null ? null : (com.ibm.team.repository.common.IAuditableHandle) ((IItemHandle) state).getItemType().createItemHandle(itemId, stateId(states.get(states.size() - 1))));
		if (states == null)
			fStates.put(itemId, states = new ArrayList<Object>());
		states.add(state);
		PlatformServices.Transactions.written(() -> forget(itemId, state));
		return copy(state);
	}

	/** Deletes the item with all its states; undone, it takes its place again (before the items after it). */
	public synchronized void deleteItem(IItemHandle handle) throws ItemNotFoundException {
		List<Object> states = states(handle.getItemId());
		List<UUID> itemIds = new ArrayList<UUID>(fStates.keySet());
		List<UUID> following = itemIds.subList(itemIds.indexOf(handle.getItemId()) + 1, itemIds.size());
		fStates.remove(handle.getItemId());
		PlatformServices.Transactions.written(() -> {
			synchronized (this) {
				fStates.put(handle.getItemId(), states);
				for (UUID itemId : following) // the undoing runs newest first: these are back in place already
					fStates.put(itemId, fStates.remove(itemId));
			}
		});
	}

	/** Undoes a save: drops the saved state, and the item where it has no other. */
	private synchronized void forget(UUID itemId, Object state) {
		List<Object> states = fStates.get(itemId);
		for (int i = states == null ? -1 : states.size() - 1; i >= 0; i--)
			if (states.get(i) == state)
				states.remove(i);
		if (states != null && states.isEmpty())
			fStates.remove(itemId);
	}

	/** The item type named "namespaceURI:name", e.g. "com.ibm.team.workitem.items:Section". */
	public IItemType getItemType(String qualifiedName) {
		int colon = qualifiedName.lastIndexOf(':');
		return IItemType.IRegistry.INSTANCE.getItemType(qualifiedName.substring(colon + 1), colon < 0 ? "" : qualifiedName.substring(0, colon)); //$NON-NLS-1$
	}

	/** Copies of the current states that the filter accepts, in the order the items were first saved. */
	public synchronized List<Object> select(Predicate<Object> filter) {
		List<Object> result = new ArrayList<Object>();
		for (List<Object> states : fStates.values()) {
			Object current = states.get(states.size() - 1);
			if (filter.test(current))
				result.add(copy(current));
		}
		return result;
	}

	/** The item type of an item (its getItemType()), or null (also for no item, e.g. an event without one). */
	public static IItemType itemTypeOf(Object item) {
		if (item == null)
			return null;
		try {
			return (IItemType) item.getClass().getMethod("getItemType").invoke(item); //$NON-NLS-1$
		} catch (ReflectiveOperationException | ClassCastException e) {
			return null;
		}
	}

	private List<Object> states(UUID itemId) throws ItemNotFoundException {
		List<Object> states = fStates.get(itemId);
		if (states == null)
			throw new ItemNotFoundException("No item " + itemId); //$NON-NLS-1$
		return states;
	}

	private Object current(UUID itemId) throws ItemNotFoundException {
		List<Object> states = states(itemId);
		return states.get(states.size() - 1);
	}

	private static UUID stateId(Object item) {
		return ((IItemHandle) item).getStateId();
	}

	/**
	 * A copy of the item: a host item copies itself; any other item is copied field by field
	 * (collections and maps one level deep, a work item's approvals and a query's sharings too), its class needing a no-argument constructor.
	 */
	public static Object copy(Object item) {
		Object backing = PlatformProxy.unwrap(item);
		if (backing instanceof HostItem)
			return ((HostItem) backing).getWorkingCopy();
		if (ItemProxy.isItemProxy(item))
			return ItemProxy.copy(item);
		if (Proxy.isProxyClass(item.getClass()))
			return item;
		try {
			Object copy = item.getClass().getDeclaredConstructor().newInstance();
			for (Class<?> type = item.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()))
						continue;
					field.setAccessible(true);
					Object value = field.get(item);
					if ((value instanceof Collection || value instanceof Map) && value instanceof Cloneable) {
						Method clone = value.getClass().getMethod("clone"); //$NON-NLS-1$
						value = clone.invoke(value);
					}
					field.set(copy, value);
				}
			}
			if (copy instanceof com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) // a work item's approvals belong to each state
				((com.ibm.team.workitem.common.internal.model.impl.WorkItemImpl) copy).copyApprovals();
			if (copy instanceof com.ibm.team.workitem.common.internal.query.QueryDescriptor) // a query's sharings belong to each state
				((com.ibm.team.workitem.common.internal.query.QueryDescriptor) copy).copyAssociations();
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot copy item " + item.getClass().getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Sets the state id: of a host item, of an ItemProxy item (with its modified time, as the repository
	 * stamps a saved state), else the UUID field whose name holds "stateId".
	 */
	private static void setStateId(Object item, UUID stateId) {
		Object backing = PlatformProxy.unwrap(item);
		if (backing instanceof HostItem) {
			((HostItem) backing).setStateId(stateId);
			((HostItem) backing).set("modified", new java.sql.Timestamp(System.currentTimeMillis())); //$NON-NLS-1$
			return;
		}
		if (ItemProxy.isItemProxy(item)) {
			ItemProxy.properties(item).put("stateId", stateId); //$NON-NLS-1$
			ItemProxy.properties(item).put("modified", new java.sql.Timestamp(System.currentTimeMillis())); //$NON-NLS-1$
			return;
		}
		try {
			for (Class<?> type = item.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (field.getType() == UUID.class && field.getName().toLowerCase().contains("stateid")) { //$NON-NLS-1$
						field.setAccessible(true);
						field.set(item, stateId);
						stampModified(item);
						stampModifiedBy(item);
						return;
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No state id in " + item.getClass().getName()); //$NON-NLS-1$
	}

	/** Stamps the modified time of a saved state in its Date field named "fModified", where it has one. */
	private static void stampModified(Object item) throws IllegalAccessException {
		for (Class<?> type = item.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == java.util.Date.class && field.getName().equals("fModified")) { //$NON-NLS-1$
					field.setAccessible(true);
					field.set(item, new java.sql.Timestamp(System.currentTimeMillis()));
					return;
				}
			}
		}
	}

	/** Stamps the contributor who saved the state in its field named "fModifiedBy", where it has one. */
	private static void stampModifiedBy(Object item) throws IllegalAccessException {
		for (Class<?> type = item.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == com.ibm.team.repository.common.IContributorHandle.class && field.getName().equals("fModifiedBy")) { //$NON-NLS-1$
					field.setAccessible(true);
					field.set(item, com.ibm.team.repository.service.AbstractService.signedInContributor());
					return;
				}
			}
		}
	}

	/** The current state of the item that a location by item id or by name names (ILocationService). */
	public Object resolveItem(com.ibm.team.repository.common.Location location, Object monitor) throws ItemNotFoundException {
		IItemHandle handle = (IItemHandle) resolveItemHandle(location);
		if (handle == null)
			throw new ItemNotFoundException("No item at " + location); //$NON-NLS-1$
		return fetchItem(handle, null);
	}

	private IItemHandle fRepositoryRoot;

	/** The item that stands for the repository itself (named "Repository"), stored on first use. */
	public synchronized Object getRepositoryRoot() throws TeamRepositoryException {
		if (fRepositoryRoot == null || !itemExists(fRepositoryRoot)) { // first use, or saved in a transaction that failed
			HostItem root = new HostItem(com.ibm.team.repository.common.IRepositoryRoot.ITEM_TYPE, com.ibm.team.repository.common.UUID.generate(), com.ibm.team.repository.common.IRepositoryRoot.class,
					com.ibm.team.repository.common.IItem.class, org.eclipse.emf.ecore.EObject.class); // an EObject, as the OSLC resources read items
			fRepositoryRoot = (IItemHandle) saveItem(root.set("name", "Repository").asItem()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fetchItem(fRepositoryRoot, null);
	}

	/** The current state of each item (null where the item is not there); all are readable to the signed-in contributor. */
	public synchronized com.ibm.team.repository.common.IFetchResult fetchItemsPermissionAware(IItemHandle[] handles, String[] properties) {
		final List<Object> items = java.util.Arrays.asList(fetchItems(handles, properties));
		return new com.ibm.team.repository.common.IFetchResult() {
			public boolean hasPermissionDeniedItems() {
				return false;
			}

			public Collection getRetrievedItems() {
				return items;
			}
		};
	}

	/**
	 * The handle of the item that a location names (ILocationService): by item id, or by name: a
	 * contributor by its user id, a work item or an attachment by its number.
	 */
	public Object resolveItemHandle(com.ibm.team.repository.common.Location location) throws ItemNotFoundException {
		if (!location.isNamed())
			return location.getItemHandle();
		String name = location.getNamedId();
		for (Object item : select(item -> itemTypeOf(item) == location.getItemType())) {
			Object backing = PlatformProxy.unwrap(item);
			Object id = item instanceof com.ibm.team.workitem.common.model.IAttachment ? String.valueOf(((com.ibm.team.workitem.common.model.IAttachment) item).getId())
					: backing instanceof HostItem ? ((HostItem) backing).get("userId") //$NON-NLS-1$
					: item instanceof com.ibm.team.workitem.common.model.IWorkItem ? String.valueOf(((com.ibm.team.workitem.common.model.IWorkItem) item).getId()) : null;
			if (name.equals(id))
				return location.getItemType().createItemHandle(((IItemHandle) item).getItemId(), null);
		}
		throw new ItemNotFoundException("No item " + location); //$NON-NLS-1$
	}
}
