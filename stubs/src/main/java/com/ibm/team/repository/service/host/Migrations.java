// Stand-in for the host platform's repository migration: reads the migration handlers that plug-ins
// declare (extension point com.ibm.team.repository.service.migrationHandlers, element migrationHandler
// with class= and componentId=), and runs them on the items of the store as an import of data exported
// by an older version would: preSave on each item, preDeferredSave on the items a handler defers
// (IMigrationDataStore), then postAddTables and postImport. Only the current state of each item is
// handed in (isCurrent true); the store keeps no older export to hand.
package com.ibm.team.repository.service.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.AbstractMigrationHandler;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicElement;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IMigrationDataStore;
import com.ibm.team.repository.migration.blackboard.PropertyNotFoundException;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;

public class Migrations implements IMigrationDataStore {

	/** The extension point under which plug-ins declare their migration handlers. */
	public static final String MIGRATION_HANDLERS_POINT = "com.ibm.team.repository.service.migrationHandlers"; //$NON-NLS-1$

	private final IExtensionRegistry fRegistry;
	private final ItemStore fItems;
	private final Map<String, Object> fServices;
	private Map<UUID, Map<String, String>> fUnknownProperties = Collections.emptyMap();
	private final List<Object[]> fDeferred = new ArrayList<Object[]>();
	private final Map<String, IArbitraryProperties> fArbitraryProperties = new java.util.HashMap<String, IArbitraryProperties>();
	private final Map<UUID, IDynamicItem> fUnknownItems = new java.util.HashMap<UUID, IDynamicItem>();

	public Migrations(IExtensionRegistry registry, ItemStore items, Map<String, Object> services) {
		fRegistry = registry;
		fItems = items;
		fServices = services;
	}

	/**
	 * Runs the declared migration handlers (all of them, or those of the given classes) on the
	 * store's items as an import of data exported at versionOfExportedData into this repository at
	 * currentVersion. unknownProperties holds, by item id, the exported properties that the current
	 * model does not know. An item for which a handler answers null is dropped from the store; the
	 * others are stored as the handlers answer them. Answers the statuses of postAddTables and
	 * postImport of each handler.
	 */
	public IStatus run(String versionOfExportedData, String currentVersion, Map<UUID, Map<String, String>> unknownProperties, String... handlerClasses) throws Exception {
		fUnknownProperties = unknownProperties == null ? Collections.<UUID, Map<String, String>> emptyMap() : unknownProperties;
		fDeferred.clear();
		List<AbstractMigrationHandler> handlers = createHandlers(versionOfExportedData, currentVersion, handlerClasses);
		for (Object item : fItems.select(item -> item instanceof IItem)) {
			IItem migrated = (IItem) item;
			for (AbstractMigrationHandler handler : handlers)
				if (migrated != null)
					migrated = handler.preSave(migrated, true, fetchUnknownProperties(migrated));
			store((IItem) item, migrated);
		}
		for (Object[] deferred : new ArrayList<Object[]>(fDeferred)) {
			IItem migrated = (IItem) deferred[0];
			for (AbstractMigrationHandler handler : handlers)
				if (migrated != null)
					migrated = handler.preDeferredSave(migrated, (Boolean) deferred[1], (IUnknownProperties) deferred[2]);
			store((IItem) deferred[0], migrated);
		}
		MultiStatus result = new MultiStatus(HostMain.PLUGIN_ID, IStatus.OK, "Migration", null); //$NON-NLS-1$
		for (AbstractMigrationHandler handler : handlers)
			add(result, handler.postAddTables());
		for (AbstractMigrationHandler handler : handlers)
			add(result, handler.postImport());
		return result;
	}

	/** Creates the declared handlers, hands each every service of the host and this data store, and starts them. */
	private List<AbstractMigrationHandler> createHandlers(String versionOfExportedData, String currentVersion, String... handlerClasses) throws Exception {
		Set<String> wanted = new HashSet<String>(java.util.Arrays.asList(handlerClasses));
		List<AbstractMigrationHandler> handlers = new ArrayList<AbstractMigrationHandler>();
		Method initializeMapping = AbstractMigrationHandler.class.getDeclaredMethod("initializeMapping"); //$NON-NLS-1$
		initializeMapping.setAccessible(true);
		for (IConfigurationElement element : fRegistry.getConfigurationElementsFor(MIGRATION_HANDLERS_POINT)) {
			String className = element.getAttribute("class"); //$NON-NLS-1$
			if (!wanted.isEmpty() && !wanted.contains(className))
				continue;
			AbstractMigrationHandler handler = (AbstractMigrationHandler) Class.forName(className).getDeclaredConstructor().newInstance();
			for (Map.Entry<String, Object> service : fServices.entrySet())
				handler.setRequiredService(Class.forName(service.getKey()), service.getValue());
			handler.setRequiredService(IMigrationDataStore.class, this);
			handler.setVersions(versionOfExportedData, currentVersion);
			handler.start();
			try {
				initializeMapping.invoke(handler);
			} catch (InvocationTargetException e) {
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
			handlers.add(handler);
		}
		return handlers;
	}

	private void store(IItem original, IItem migrated) throws TeamRepositoryException {
		if (migrated == null) {
			if (fItems.itemExists(original))
				fItems.deleteItem(original);
		} else {
			fItems.saveItem(migrated);
		}
	}

	private static void add(MultiStatus result, IStatus status) {
		if (status != null)
			result.add(status);
	}

	/** Keeps the item to hand to the handlers' preDeferredSave once every item had its preSave. */
	public void storeDeferredItem(IItem item, boolean isCurrent, IUnknownProperties unknownProperties) {
		fDeferred.add(new Object[] { item, Boolean.valueOf(isCurrent), unknownProperties });
	}

	/** The exported properties of the item that the current model does not know. */
	public IUnknownProperties fetchUnknownProperties(IItemHandle item) {
		Map<String, String> properties = fUnknownProperties.get(item.getItemId());
		return new UnknownProperties(properties == null ? Collections.<String, String> emptyMap() : properties);
	}

	public IArbitraryProperties fetchArbitraryProperties(String key) throws ItemNotFoundException {
		IArbitraryProperties properties = fArbitraryProperties.get(key);
		if (properties == null)
			throw new ItemNotFoundException("No properties stored under " + key); //$NON-NLS-1$
		return properties;
	}

	public void storeArbitraryProperties(String key, IArbitraryProperties properties) {
		fArbitraryProperties.put(key, properties);
	}

	/** Keeps the item of an unknown type for the handlers of this migration. */
	public void storeUnknownItem(IDynamicItem item) {
		fUnknownItems.put(item.getItemId(), item);
	}

	/** Exported string properties by name; a number reads as an int; no dynamic parts are kept. */
	private static class UnknownProperties implements IUnknownProperties {
		private final Map<String, String> fProperties;

		UnknownProperties(Map<String, String> properties) {
			fProperties = properties;
		}

		public String getString(String name) {
			return fProperties.get(name);
		}

		public int getInt(String name) throws PropertyNotFoundException {
			String value = fProperties.get(name);
			if (value == null)
				throw new PropertyNotFoundException(name);
			return Integer.parseInt(value.trim());
		}

		public List<IDynamicElement> getDynamicReferencedHelpers(String name) throws PropertyNotFoundException {
			// In this stub every dynamic reference gives PropertyNotFoundException, even one the
			// export held, while the platform's import answers the exported helpers and items.
			throw new PropertyNotFoundException(name);
		}

		public IDynamicItemHandle getDynamicReferencedItem(String name) throws PropertyNotFoundException {
			throw new PropertyNotFoundException(name);
		}
	}
}
