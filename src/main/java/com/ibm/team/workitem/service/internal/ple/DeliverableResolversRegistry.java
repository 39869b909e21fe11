/*
 * Maps repository item types to deliverable resolvers contributed through the deliverableResolvers
 * extension point of com.ibm.team.workitem.service. A lazily created singleton starts an extension
 * registry reader in its constructor; each added extension becomes a descriptor whose child
 * elements supply an item type and a resolver service, and the pair is put into one
 * insertion-ordered map shared by the singleton. Removed extensions drop the entry for their item
 * type. The static accessors look the type up and ask the stored service descriptor for its
 * implementation on demand.
 */
package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.text.MessageFormat;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.IConfigurationElement;

public class DeliverableResolversRegistry {
	
	private class DeliverableResolverDescriptor extends AbstractElementDescriptor {
		private static final String ELEMENT = "deliverableResolver";
		private static final String ITEM_TYPE_ELEMENT = "itemType";
		private static final String SERVICE_ELEMENT = "extensionService"; 
		private static final String ATTR_NAME = "name";
		private static final String ATTR_URI = "uri";
		
		private IItemType fItemType;
		private ExtensionServiceElementDescriptor<IDeliverableResolver> fDeliverableResolverDescriptor;

		private DeliverableResolverDescriptor(IConfigurationElement element) {
			super(element, ELEMENT);
		}
		
		/**
		 * An itemType child resolves the type from its name and uri attributes, an
		 * extensionService child builds and starts the resolver service descriptor, and any other
		 * child goes to the superclass.
		 */
		@Override
		protected void processChild(IConfigurationElement child) {
			String elementName = child.getName();
			if (elementName.equals(ITEM_TYPE_ELEMENT)) {
				fItemType= IItemType.IRegistry.INSTANCE.getItemType(child.getAttribute(ATTR_NAME), child.getAttribute(ATTR_URI));
				// Errors are only logged, so a descriptor can reach add with a null item type or a
				// service descriptor that failed to start.
				if (fItemType == null) {
					FoundationLog logger= FoundationLog.getLog(ExtensionRegistryReader.class);
					logger.error(MessageFormat.format("ItemType not found. {0} : {1}", child.getAttribute(ATTR_NAME), child.getAttribute(ATTR_URI)), null); //$NON-NLS-1$
				}
			} else if (elementName.equals(SERVICE_ELEMENT)) {
				fDeliverableResolverDescriptor = new ExtensionServiceElementDescriptor<IDeliverableResolver>(child, IDeliverableResolver.class);
				try {
					fDeliverableResolverDescriptor.start();
				} catch (TeamServiceRegistryException e) {
					FoundationLog logger= FoundationLog.getLog(ExtensionRegistryReader.class);
					logger.error(e.getLocalizedMessage(), e);
				}
			} else {
				super.processChild(child);
			}
		}
	}
	
	/**
	 * Keyed by item type, so a second contribution for the same type replaces the first one's
	 * service descriptor.
	 */
	public static class DeliverableResolvers {
		private final LinkedHashMap<IItemType, ExtensionServiceElementDescriptor<IDeliverableResolver>> fResolverByType = new LinkedHashMap<IItemType, ExtensionServiceElementDescriptor<IDeliverableResolver>>();

		protected void add(DeliverableResolverDescriptor descriptor) {
			fResolverByType.put(descriptor.fItemType, descriptor.fDeliverableResolverDescriptor);			
		}

		/**
		 * Removal is by item type alone, so it also removes an entry that a later contribution for
		 * the same type put there.
		 */
		protected void remove(DeliverableResolverDescriptor descriptor) {
			fResolverByType.remove(descriptor.fItemType);
		}
		
		protected ExtensionServiceElementDescriptor<IDeliverableResolver> getDescriptor(IItemType itemType) {
			return fResolverByType.get(itemType);
		}

		/**
		 * Returns null when no descriptor is stored for the type; registry failures while getting
		 * the implementation are rethrown as TeamRepositoryException.
		 */
		public IDeliverableResolver getResolver(IItemType itemType) throws TeamRepositoryException {
			ExtensionServiceElementDescriptor<IDeliverableResolver> descriptor = getDescriptor(itemType);
			try {
				return descriptor == null ? null : descriptor.getImplementation();
			} catch (TeamServiceRegistryException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}
	
	/**
	 * Being an inner class, each reader writes into the resolver map of the registry instance that
	 * created it.
	 */
	private class DeliverableResolverExtensionRegistry extends ExtensionRegistryReader<DeliverableResolverDescriptor> {
		private static final String EXTENSION_ID = "deliverableResolvers"; //$NON-NLS-1$

		private DeliverableResolverExtensionRegistry() {
			super("com.ibm.team.workitem.service", EXTENSION_ID); //$NON-NLS-1$
		}

		@Override
		protected DeliverableResolverDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
			DeliverableResolverDescriptor d = new DeliverableResolverDescriptor(element);
			fResolvers.add(d);
			return d;
		}

		@Override
		protected void handleExtensionRemoved(IConfigurationElement element, DeliverableResolverDescriptor iDeliverableResolverDescriptor) throws Exception {
			fResolvers.remove(iDeliverableResolverDescriptor);
		}
	}
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed registry
	 * to other threads.
	 */
	private static volatile DeliverableResolversRegistry fgInstance;
	private final DeliverableResolvers fResolvers = new DeliverableResolvers();
	
	private static DeliverableResolversRegistry getInstance() {
		if (fgInstance == null) {
			synchronized (DeliverableResolversRegistry.class) {
				if (fgInstance == null) {
					fgInstance = new DeliverableResolversRegistry();
				}
			}
		}
		return fgInstance;
	}
	
	/**
	 * The reader is started before the instance is published, so extensions known at that point
	 * are in the map when the first lookup runs.
	 */
	private DeliverableResolversRegistry() {
		DeliverableResolverExtensionRegistry registry = new DeliverableResolverExtensionRegistry();
		registry.start();
	}
	
	public static DeliverableResolvers getDeliverableResolvers() {
		return getInstance().fResolvers;
	}

	public static IDeliverableResolver getDeliverableResolver(IItemType itemType) throws TeamRepositoryException {
		return getInstance().fResolvers.getResolver(itemType);
	}
	
}
