/*
 * Reads one "resourceRepresentationHandler" extension element. Its contentType and optional
 * variant attributes become a ContentType, and a nested "extensionService" child supplies the
 * handler implementation. Callers use handles to match a requested content type exactly, variant
 * included, then getHandler to obtain the implementation. start, stop and getHandler all forward
 * to the child's descriptor, so they depend on that child having been processed.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;

public class RepresentationHandlerDescriptor extends AbstractElementDescriptor {

	private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

	private static final String ELEMENT = "resourceRepresentationHandler"; //$NON-NLS-1$
	
	private static final String ATTR_CONTENT_TYPE = "contentType"; //$NON-NLS-1$
	
	private static final String ATTR_VARIANT = "variant"; //$NON-NLS-1$
	
	/**
	 * Set by processChild when an "extensionService" child is seen; if several appear, the last
	 * one wins.
	 */
	private IExtensionServiceElementDescriptor<IRepresentationHandler> fExtensionServiceElementDescriptor;
	
	private ContentType fContentType;

	protected RepresentationHandlerDescriptor(final IConfigurationElement element) {
		super(element, ELEMENT);
	}

	void start() throws TeamServiceRegistryException {
		this.fExtensionServiceElementDescriptor.start();
	}
	
	void stop() throws TeamServiceRegistryException {
		this.fExtensionServiceElementDescriptor.stop();
	}
	
	/**
	 * Uses ContentType.equals, so both the full content-type string, including any ';' parameters,
	 * and the variant must match. A request for HTML does not match a handler registered for
	 * HOVER_HTML.
	 */
	public boolean handles(final ContentType requestedContentType) {
		return this.fContentType.equals(requestedContentType);
	}

	/**
	 * Returns null when the registry cannot supply the implementation; the error is logged rather
	 * than rethrown, so callers must check for null.
	 */
	public IRepresentationHandler getHandler() {
		IRepresentationHandler handler = null;
		try {
			handler = this.fExtensionServiceElementDescriptor.getImplementation();
		} catch (final TeamServiceRegistryException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return handler;
	}
	
	protected void initialize() {
		super.initialize();
		final String contentTypeValue = getAttribute(ATTR_CONTENT_TYPE);
		// A missing variant defaults to "", the same as the single-argument ContentType
		// constructor, so a handler without a variant equals plain constants such as
		// ContentType.HTML. A missing contentType attribute fails the assertion below.
		final String variant = getAttribute(ATTR_VARIANT, ""); //$NON-NLS-1$
		Assert.isNotNull(contentTypeValue);
		this.fContentType = new ContentType(contentTypeValue, variant);
	}

	/**
	 * The child's element name is compared case-insensitively; any other child is left to the
	 * superclass.
	 */
	protected void processChild(final IConfigurationElement child) {
		final String name = child.getName();
		if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
			final IExtensionServiceElementDescriptor<IRepresentationHandler> handler = new ExtensionServiceElementDescriptor<IRepresentationHandler>(
					child, IRepresentationHandler.class);
			this.fExtensionServiceElementDescriptor = handler;
		} else {
			super.processChild(child);
		}
	}

}
