/*
 * Describes one itemServiceDescription extension element and resolves, for a given project area,
 * the item service description its provider supplies. The child element named extensionService,
 * compared case-insensitively, becomes a service descriptor whose implementation is the provider.
 * The owning registry calls start and stop, and both are forwarded to that descriptor. A lookup
 * passes the element's id and version attributes to the provider along with the project area.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescription;
import com.ibm.team.workitem.service.internal.oslc.resources.IItemServiceDescriptionProvider;

import org.eclipse.core.runtime.IConfigurationElement;

public class ItemServiceDescriptionDescriptor extends AbstractElementDescriptor {

	private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);
	
	private static final String ELEMENT = "itemServiceDescription"; //$NON-NLS-1$
	private static final String ATTR_ITEM_ID = "id"; //$NON-NLS-1$
	private static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	
	private IExtensionServiceElementDescriptor<IItemServiceDescriptionProvider> fExtensionServiceElementDescriptor;
	
	protected ItemServiceDescriptionDescriptor(IConfigurationElement element) {
		super(element, ELEMENT);
	}

	/**
	 * Uses the descriptor stored by processChild, so an extensionService child must already have
	 * been processed.
	 */
	void start() throws TeamServiceRegistryException {
		fExtensionServiceElementDescriptor.start();
	}
	
	void stop() throws TeamServiceRegistryException {
		fExtensionServiceElementDescriptor.stop();
	}
	
	public IItemServiceDescription getItemServiceDescription(IProjectArea projectArea) {
		try {
			IItemServiceDescriptionProvider service = fExtensionServiceElementDescriptor.getImplementation();
			String version = getElement().getAttribute(ATTR_VERSION);
			String itemIdentifier = getElement().getAttribute(ATTR_ITEM_ID);
			return service.getServiceDescription(projectArea, itemIdentifier, version);
		} catch (TeamServiceRegistryException exception) {
			LOGGER.error(exception.getMessage(), exception);
			return null;
		}
	}
	
	@Override
	protected void processChild(IConfigurationElement child) {
		String elementName = child.getName();
		if (elementName.equalsIgnoreCase("extensionService")) {
			@SuppressWarnings("unchecked")
			IExtensionServiceElementDescriptor<IItemServiceDescriptionProvider> descriptor = new ExtensionServiceElementDescriptor<IItemServiceDescriptionProvider>(child, IItemServiceDescriptionProvider.class);
			// With several extensionService children, the last one processed replaces the earlier
			// ones.
			fExtensionServiceElementDescriptor = descriptor;
		} else {
			// Any other child goes to the base descriptor's default handling.
			super.processChild(child);
		}
	}
	
}
