package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import org.eclipse.core.runtime.IConfigurationElement;

public class ResourceRepresentationRegistry extends ExtensionRegistryReader<RepresentationHandlerDescriptor> {
	
	private static final String EXTENSION_POINT_ID = "resourceRepresentations";
	
	private static volatile ResourceRepresentationRegistry instance;
	
	/**
	 * Lazily creates and starts the singleton; the second null check inside the lock keeps two
	 * threads from both creating it, and the instance is published only once it is started.
	 */
	public static ResourceRepresentationRegistry getInstance() {
		if (instance == null)
		{
			synchronized (EXTENSION_POINT_ID)
			{
				if (instance == null)
				{
					ResourceRepresentationRegistry registry = new ResourceRepresentationRegistry();
					registry.start();
					instance = registry;
				}
			}
		}
		return instance;
	}
	
	private ResourceRepresentationRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID);
	}
	
	/**
	 * The resource representation is returned based on how the
	 * resource was requested.  The content type requested is
	 * what drives the representation selection.
	 */
	public IResourceRepresentation getRepresentation(IResource resource, IResourceRequest request) throws UnsupportedMediaTypeException {
		
		IResourceRepresentation representation = null;
		ContentType requestedContentType = request.getRequestedContentType();
		
		for (RepresentationHandlerDescriptor descriptor : getDescriptors()) {
			if (descriptor.handles(requestedContentType)) {
				representation = descriptor.getHandler().createResourceRepresentation(resource, request);
				return representation;
			}
		}
		throw new UnsupportedMediaTypeException(requestedContentType.getMimeType());
	}

	@Override
	protected RepresentationHandlerDescriptor handleExtensionAdded(
			IConfigurationElement configElement)
			throws TeamServiceRegistryException {
		RepresentationHandlerDescriptor descriptor = new RepresentationHandlerDescriptor(configElement);
		descriptor.start();
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement configElement,
			RepresentationHandlerDescriptor descriptor) throws Exception {
		descriptor.stop();
	}
}
