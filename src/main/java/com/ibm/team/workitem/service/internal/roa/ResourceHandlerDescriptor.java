/*
 * Reads one "resourceHandler" extension element. Its resourcePath attribute becomes an IPath and
 * its id attribute an identifier, while a nested "extensionService" child supplies the
 * IResourceHandler implementation. start, stop and getHandler all delegate to that child's
 * descriptor, so they depend on the child having been processed.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ResourceHandlerDescriptor extends AbstractElementDescriptor {

	private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

	private static final String ELEMENT = "resourceHandler"; //$NON-NLS-1$

	private static final String ATTRIBUTE_RESOURCE_PATH = "resourcePath"; //$NON-NLS-1$

	private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

	/**
	 * Set by processChild when an "extensionService" child is seen; if several appear, the last
	 * one wins.
	 */
	private IExtensionServiceElementDescriptor<IResourceHandler> fExtensionServiceElementDescriptor;

	private IPath fPath;

	private String fIdentifier;

	public ResourceHandlerDescriptor(final IConfigurationElement element) {
		super(element, ELEMENT);
	}

	void start() throws TeamServiceRegistryException {
		this.fExtensionServiceElementDescriptor.start();
	}

	void stop() throws TeamServiceRegistryException {
		this.fExtensionServiceElementDescriptor.stop();
	}

	public IPath getResourcePath() {
		return this.fPath;
	}

	public String getIdentifier() {
		return this.fIdentifier;
	}

	/**
	 * Returns null when the registry cannot supply the implementation; the error is logged rather
	 * than rethrown, so callers must check for null.
	 */
	public IResourceHandler getHandler() {
		IResourceHandler handler = null;
		try {
			handler = this.fExtensionServiceElementDescriptor.getImplementation();
		} catch (final TeamServiceRegistryException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return handler;
	}

	/**
	 * The attributes are read once here, and the resource path is parsed by Path into
	 * '/'-separated segments for later matching.
	 */
	protected void initialize() {
		super.initialize();
		this.fPath = new Path(getAttribute(ATTRIBUTE_RESOURCE_PATH));
		this.fIdentifier = getAttribute(ATTRIBUTE_ID);
	}

	/**
	 * The child's element name is compared case-insensitively; any other child is left to the
	 * superclass.
	 */
	protected void processChild(final IConfigurationElement child) {
		final String name = child.getName();
		if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
			final IExtensionServiceElementDescriptor<IResourceHandler> handler = new ExtensionServiceElementDescriptor<IResourceHandler>(
					child, IResourceHandler.class);
			this.fExtensionServiceElementDescriptor = handler;
		} else {
			super.processChild(child);
		}
	}

}
