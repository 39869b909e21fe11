/*
 * Turns extensions of the extension point "oslcItemServiceDescription" in
 * "com.ibm.team.workitem.service" into descriptors, then gathers their item service descriptions
 * for a project area. The single instance is created lazily and started on first access. Each
 * added extension gets a started descriptor, and a removed one has its descriptor stopped.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ItemServiceDescriptionRegistry extends ExtensionRegistryReader<ItemServiceDescriptionDescriptor> {

	private static final String EXTENSION_POINT_ID = "oslcItemServiceDescription"; //$NON-NLS-1$
	
	private static ItemServiceDescriptionRegistry fgInstance;
	
	/**
	 * Synchronized so that concurrent first callers cannot create or start two instances.
	 */
	public static synchronized ItemServiceDescriptionRegistry getInstance() {
		if (fgInstance == null) {
			fgInstance = new ItemServiceDescriptionRegistry();
			fgInstance.start();
		}
		return fgInstance; 
	}
	
	private ItemServiceDescriptionRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
	}
	
	/**
	 * Builds a new list on each call. Descriptors whose lookup failed return null and are skipped,
	 * so the list is empty when no descriptor yields a description.
	 */
	public List<IItemServiceDescription> getItemServiceDescriptions(IProjectArea projectArea) {
		ArrayList<IItemServiceDescription> result = new ArrayList<IItemServiceDescription>();
		for (ItemServiceDescriptionDescriptor descriptor : getDescriptors()) {
			IItemServiceDescription itemServiceDescription = descriptor.getItemServiceDescription(projectArea);
			if (itemServiceDescription != null) {
				result.add(itemServiceDescription);
			}
		}
		return result;
	}
	
	@Override
	protected ItemServiceDescriptionDescriptor handleExtensionAdded(IConfigurationElement element) throws TeamServiceRegistryException {
		ItemServiceDescriptionDescriptor descriptor = new ItemServiceDescriptionDescriptor(element);
		descriptor.start();
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ItemServiceDescriptionDescriptor descriptor) throws TeamServiceRegistryException {
		descriptor.stop();
	}

}
