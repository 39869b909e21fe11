/*
 * Keeps one lazily created, process-wide index of tracked resource set providers contributed
 * through the trsProviders extension point. Creating the singleton starts an extension reader. The
 * reader's add and remove callbacks parse each contribution into a descriptor and register it in,
 * or unregister it from, the shared TrackedResourceSetProviders. That index keys providers by item
 * type and then by subtype id, in registration order, and also by each change category the
 * provider reports. Callers walk it with first, firstSubType and the next/hasNext pairs to visit
 * item types and subtypes in order, and get implementations through getProvider.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Only reachable through the static getTrackedResourceSetProviders; the instance owns the provider
 * index and starts the extension reader once.
 */
public class TRSRegistry {

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built registry to
	 * other threads.
	 */
	private static volatile TRSRegistry fgInstance;

	/**
	 * Not static, so its callbacks can reach the enclosing registry's fProviders.
	 */
	private class TrsProviderExtensionRegistry extends ExtensionRegistryReader<TrsProviderDescriptor> {
		private static final String EXTENSION_ID = "trsProviders";
		
		private TrsProviderExtensionRegistry() {
			super("com.ibm.team.workitem.service", EXTENSION_ID);
		}
		
		@Override
		protected TrsProviderDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
			TrsProviderDescriptor desc = new TrsProviderDescriptor(element);
			// add fetches the implementation, so a provider that cannot be created makes this
			// callback throw.
			fProviders.add(desc);
			return desc;
		}

		@Override
		protected void handleExtensionRemoved(IConfigurationElement element, TrsProviderDescriptor descriptor) throws Exception {
			fProviders.remove(descriptor);			
		}
	}

	private final TrackedResourceSetProviders fProviders = new TrackedResourceSetProviders();
	
	/**
	 * The second null check inside the lock stops two threads that both passed the first check
	 * from building two registries.
	 */
	private static TRSRegistry getInstance() {
		if(fgInstance == null) {
			synchronized (TRSRegistry.class) {
				if(fgInstance == null) {
					fgInstance = new TRSRegistry();
				}
			}
		}
		return fgInstance;
	}
	
	/**
	 * Field initializers run before the constructor body, so fProviders exists before start() can
	 * call back into handleExtensionAdded.
	 */
	private TRSRegistry() {
		(new TrsProviderExtensionRegistry()).start();
	}
	
	public static TrackedResourceSetProviders getTrackedResourceSetProviders() {
		return getInstance().fProviders;
	}
	
	
	/**
	 * Built from one trsProvider element, whose itemType and extensionService children fill the
	 * three fields below.
	 */
	private class TrsProviderDescriptor extends AbstractElementDescriptor {

		private static final String ELEMENT = "trsProvider";
		private static final String ITEM_TYPE_ELEMENT = "itemType";
		private static final String SERVICE_ELEMENT = "extensionService";

		private static final String ATTR_NAME = "name";
		private static final String ATTR_URI = "uri";
		private static final String ATTR_SUBTYPE_ID = "subTypeId";
		/**
		 * Map key for providers declared without a subTypeId; the public lookups turn it into null
		 * and back.
		 */
		public static final String ROOT_SUBTYPE_ID = "ROOT_SUBTYPE_ID";
		
		private IItemType fItemType;
		private String subTypeId;
		private ExtensionServiceElementDescriptor<ITrackedResourceSetProvider> fTrsProviderDescriptor;

		private TrsProviderDescriptor(IConfigurationElement element) {
			super(element, ELEMENT);
		}
		
		@Override
		protected void processChild(IConfigurationElement child) {
			String elementName = child.getName();
			if (elementName.equals(ITEM_TYPE_ELEMENT)) {
				// Looked up from the name and uri attributes; a failed lookup is only logged and
				// leaves fItemType null.
				fItemType = IItemType.IRegistry.INSTANCE.getItemType(child.getAttribute(ATTR_NAME), child.getAttribute(ATTR_URI));
				if(fItemType == null) {
					FoundationLog logger = FoundationLog.getLog(ExtensionRegistryReader.class);
					logger.error(MessageFormat.format("ItemType not found. {0} : {1}", child.getAttribute(ATTR_NAME), child.getAttribute(ATTR_URI)), null);
				}
				subTypeId = child.getAttribute(ATTR_SUBTYPE_ID);
				// A missing attribute gives null, which is replaced so every parsed itemType
				// element has a subtype key.
				if (subTypeId == null) {
					// Providers without a subtype are stored under the root subtype id
					subTypeId = ROOT_SUBTYPE_ID;
				}
			} else if(elementName.equals(SERVICE_ELEMENT)) {
				fTrsProviderDescriptor = new ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>(child, ITrackedResourceSetProvider.class);
				try {
					// A start failure is logged, and the descriptor is still built.
					fTrsProviderDescriptor.start();
				} catch (TeamServiceRegistryException e) {
					FoundationLog logger = FoundationLog.getLog(ExtensionRegistryReader.class);
					logger.error(e.getLocalizedMessage(), e);
				}
			} else {
				super.processChild(child);
			}
		}
	}
	
	
	public static class TrackedResourceSetProviders {
		/**
		 * Item type to (subtype id to provider), both in insertion order, which sets the walking
		 * order of first and next.
		 */
		private final LinkedHashMap<IItemType, LinkedHashMap<String,ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>>> fProvidersByType = new LinkedHashMap<>();
		/**
		 * Change category to provider; each category maps to one provider.
		 */
		private final HashMap<String,ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviderByCategory = new HashMap<>();
		
		protected void add(TrsProviderDescriptor descriptor) throws TeamServiceRegistryException {
			// The implementation is needed here only to read its change categories.
			ITrackedResourceSetProvider trsProvider = descriptor.fTrsProviderDescriptor.getImplementation();
			LinkedHashMap<String,ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviders = fProvidersByType.get(descriptor.fItemType);
			if (fProviders == null) {
				fProviders = new LinkedHashMap<>();
				fProvidersByType.put(descriptor.fItemType, fProviders);
			}
			
			// A second contribution for the same item type and subtype replaces the first in
			// place, keeping its original position.
			fProviders.put(descriptor.subTypeId, descriptor.fTrsProviderDescriptor);
			for(String category : trsProvider.getChangeCategories()) {
				// If two providers report the same category, the one added later wins.
				fProviderByCategory.put(category, descriptor.fTrsProviderDescriptor);
			}
		}
		
		protected void remove(TrsProviderDescriptor descriptor) throws TeamServiceRegistryException {
			ITrackedResourceSetProvider trsProvider = descriptor.fTrsProviderDescriptor.getImplementation();
			LinkedHashMap<String,ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviders = fProvidersByType.get(descriptor.fItemType);
			if (fProviders != null) {
				if (descriptor.subTypeId != null) {
					fProviders.remove(descriptor.subTypeId);
				}
				// An item type whose last subtype is removed is dropped, so first and next never
				// return a type without providers.
				if (fProviders.isEmpty()) {
					fProvidersByType.remove(descriptor.fItemType);
				}
			}
			// Categories are removed by key, whatever provider they point to at that moment.
			for(String category : trsProvider.getChangeCategories()) {
				fProviderByCategory.remove(category);
			}
		}
		
		public IItemType first() {
			if (fProvidersByType.isEmpty()) {
				return null;
			}
			// The first key in insertion order, i.e. the earliest registered item type still
			// present.
			return fProvidersByType.entrySet().iterator().next().getKey();
		}

		public String firstSubType(IItemType itemType) {
			String firstSubType = null;
			LinkedHashMap<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviders = fProvidersByType.get(itemType);
			if (fProviders != null && fProviders.size() > 0) {
				firstSubType = fProviders.entrySet().iterator().next().getKey();
				// The root subtype is reported as null, as callers pass null for it.
				if (TrsProviderDescriptor.ROOT_SUBTYPE_ID.equals(firstSubType)) {
					firstSubType = null;
				}
			}
			return firstSubType;
		}
		
		/**
		 * A null subtype gives null; the public getProvider turns null into the root id before
		 * calling this.
		 */
		protected ExtensionServiceElementDescriptor<ITrackedResourceSetProvider> getDescriptor(IItemType itemType, String subTypeId) {
			LinkedHashMap<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviders = fProvidersByType.get(itemType);
			if (fProviders != null && subTypeId != null) {
				return fProviders.get(subTypeId);
			}
			return null;
		}
		
		protected ExtensionServiceElementDescriptor<ITrackedResourceSetProvider> getDescriptor(String category) {
			return fProviderByCategory.get(category);
		}
		
		public ITrackedResourceSetProvider getProvider(IItemType itemType, String subTypeId) throws TeamRepositoryException {
			if (subTypeId == null) {
				subTypeId = TrsProviderDescriptor.ROOT_SUBTYPE_ID; 
			}
			ExtensionServiceElementDescriptor<ITrackedResourceSetProvider> descriptor = getDescriptor(itemType, subTypeId);
			try {
				// Fetching the implementation can fail in the registry, which is rethrown as a
				// TeamRepositoryException.
				return descriptor == null ? null : descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				throw new TeamRepositoryException(e);
			}
		}
		
		public ITrackedResourceSetProvider getProvider(String category) throws TeamRepositoryException {
			ExtensionServiceElementDescriptor<ITrackedResourceSetProvider> descriptor = getDescriptor(category);
			try {
				return descriptor == null ? null : descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				throw new TeamRepositoryException(e);
			}
		}
		
		/**
		 * Walks up to the given type and returns the one after it. With types A, B, C in order,
		 * next(A) is B and next(C) is null; an unknown type uses up the iterator and also gives
		 * null.
		 */
		public IItemType next(IItemType itemType) {
			Iterator<Map.Entry<IItemType, LinkedHashMap<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>>>> iterator = fProvidersByType.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<IItemType, LinkedHashMap<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>>> next = iterator.next();
				if (itemType.equals(next.getKey())) {
					break;
				}
			}
			return iterator.hasNext() ? iterator.next().getKey() : null;
		}

		public boolean hasNext(IItemType itemType) {
			// Runs the full scan of next; callers that then call next scan a second time.
			return next(itemType) != null ? true : false;
		}

		public boolean hasNext(IItemType itemType, String subTypeId) {
			return next(itemType, subTypeId) != null ? true : false;
		}

		/**
		 * Same walk over one item type's subtypes. With subtypes ROOT then s1, next(t, null) is s1
		 * and next(t, s1) is null; an unregistered item type gives null.
		 */
		public String next(IItemType itemType, String subTypeId) {
			if (subTypeId == null) {	// A null subtype stands for the root subtype of this provider
    			subTypeId = TrsProviderDescriptor.ROOT_SUBTYPE_ID;
    		}
			LinkedHashMap<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> fProviders = fProvidersByType.get(itemType);
			if (fProviders != null) {
				Iterator<Map.Entry<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>>> iterator = fProviders.entrySet().iterator();
    			while (iterator.hasNext()) {
    				Map.Entry<String, ExtensionServiceElementDescriptor<ITrackedResourceSetProvider>> next = iterator.next();
    				if (subTypeId.equals(next.getKey())) {
    					break;
    				}
    			}
    			return iterator.hasNext() ? iterator.next().getKey() : null;
    		}
			return null;
		}
		
		public Collection<String> getAllCategories() {
			// Returns the map's live key view, so later registrations and removals show through
			// it.
			return fProviderByCategory.keySet();
		}

		public Collection<IItemType> getAllItemTypes() {
			return fProvidersByType.keySet();
		}
	}
}
