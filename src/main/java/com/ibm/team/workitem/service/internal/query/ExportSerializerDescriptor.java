/*
 * Describes one exportSerializer extension element. initialize reads the id, content type, file
 * extension and column-support flag. processChild records the nested extensionService descriptor
 * and resolves the item type from the itemType child. createSerializer asks the service loaded
 * through that descriptor for a new serializer, and start and stop pass straight through to the
 * same descriptor.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class ExportSerializerDescriptor<T> extends AbstractElementDescriptor {

	private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

	private static final String ELEMENT = "exportSerializer";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_CONTENT_TYPE = "contentType";
	private static final String ATTRIBUTE_EXTENSION = "extension";
	private static final String ATTRIBUTE_DESCRIPTION = "description";
	private static final String ATTRIBUTE_COLUMNS = "columnSupport";
	private static final String ELEMENT_ITEM_TYPE = "itemType";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_NS = "nsUri";

	private IExtensionServiceElementDescriptor<IExportSerializerService> fExtensionServiceElementDescriptor;

	private String fIdentifier;
	private String fContentType;
	private String fExtension;
	private boolean fHasColumnSupport;
	private IItemType fItemType;

	public ExportSerializerDescriptor(IConfigurationElement element) {
		super(element, ELEMENT);
	}

	@SuppressWarnings("unchecked")
	public IExportSerializer<T> createSerializer() {
		return getService().createSerializer();
	}

	/**
	 * Requires an extensionService child, since fExtensionServiceElementDescriptor is assigned
	 * only in processChild.
	 */
	void start() throws TeamServiceRegistryException {
		fExtensionServiceElementDescriptor.start();
	}

	void stop() throws TeamServiceRegistryException {
		fExtensionServiceElementDescriptor.stop();
	}

	@SuppressWarnings("unchecked")
	private IExportSerializerService<T> getService() {
		// Logs a registry failure and returns null instead of throwing.
		IExportSerializerService<T> service = null;
		try {
			service = (IExportSerializerService<T>) fExtensionServiceElementDescriptor.getImplementation();
		} catch (TeamServiceRegistryException exception) {
			LOGGER.error(exception.getMessage(), exception);
		}
		return service;
	}

	@Override
	protected void initialize() {
		super.initialize();
		fIdentifier = getAttribute(ATTRIBUTE_ID);
		fContentType = getAttribute(ATTRIBUTE_CONTENT_TYPE);
		fExtension = getAttribute(ATTRIBUTE_EXTENSION);
		// A missing columnSupport attribute defaults to "true"; any value other than "true" (in
		// any case) gives false.
		fHasColumnSupport = Boolean.valueOf(getAttribute(ATTRIBUTE_COLUMNS, "true"));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void processChild(IConfigurationElement child) {
		String elementName = child.getName();
		// Child names are compared case-insensitively, and a later extensionService child replaces
		// an earlier one.
		if (elementName.equalsIgnoreCase("extensionService")) {
			IExtensionServiceElementDescriptor<IExportSerializerService> descriptor = new ExtensionServiceElementDescriptor<IExportSerializerService>(
					child, IExportSerializerService.class);
			fExtensionServiceElementDescriptor = descriptor;
		} else if (elementName.equalsIgnoreCase(ELEMENT_ITEM_TYPE)) {
			String name = child.getAttribute(ATTRIBUTE_NAME);
			String namespaceURI = child.getAttribute(ATTRIBUTE_NS);
			// The item type is resolved from the child's name and nsUri attributes through the
			// item type registry.
			fItemType = IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
		} else {
			super.processChild(child);
		}
	}

	/**
	 * @return the MIME type
	 */
	public String getContentType() {
		return fContentType;
	}

	public IItemType getItemType() {
		return fItemType;
	}

	public String getIdentifier() {
		return fIdentifier;
	}

	public String getExtension() {
		return fExtension;
	}

	public String getDescription() {
		// Read from the element on each call rather than cached during initialize.
		return getAttribute(ATTRIBUTE_DESCRIPTION);
	}

	public boolean hasColumnSupport() {
		return fHasColumnSupport;
	}
}
