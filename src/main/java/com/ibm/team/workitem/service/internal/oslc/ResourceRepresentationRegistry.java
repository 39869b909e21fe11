/*
 * Picks a representation handler for a resource from descriptors contributed through an extension
 * point, and keeps a list of the content types those descriptors declare. Each lookup scans
 * getDescriptors() and returns the representation from the first descriptor that accepts the
 * content type, resource and OSLC version. The request's own OSLC version is tried before
 * OSLCCoreIdentifiers.ANY_VERSION. If nothing matches, the public methods throw
 * UnacceptableMediaTypeException naming the requested type or types. Adding or removing an
 * extension adds or removes that descriptor's content types in the list.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class ResourceRepresentationRegistry extends ExtensionRegistryReader<RepresentationHandlerDescriptor> {

	private static final String EXTENSION_POINT_ID = "oslcResourceRepresentations"; //$NON-NLS-1$
	private static ResourceRepresentationRegistry fgInstance;

	/**
	 * Lazily creates and starts the single registry under the class lock.
	 */
	public static synchronized ResourceRepresentationRegistry getInstance() {
		if (fgInstance == null) {
			fgInstance = new ResourceRepresentationRegistry();
			fgInstance.start();
		}
		return fgInstance;
	}

	/**
	 * Appended to on every addition, so a content type declared by two descriptors appears twice.
	 */
	private List<ContentType> fAllSupportedContentTypes = new ArrayList<ContentType>();

	private ResourceRepresentationRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
	}
	 
	/**
	 * A read-only view of the live list, so later additions and removals show through to holders
	 * of the view.
	 */
	public Collection<ContentType> getSupportedContentTypes(){
		return Collections.unmodifiableCollection(fAllSupportedContentTypes);
	}

	/**
	 * First tries every requested content type at the request's version, and only then tries them
	 * all again at ANY_VERSION. A match for a less preferred type at the exact version therefore
	 * beats a match for a more preferred type at ANY_VERSION.
	 */
	public IResourceRepresentation getRepresentation(IResource resource, IResourceRequest resourceRequest) throws UnacceptableMediaTypeException {
		List<ContentType> requestedContentTypes = resourceRequest.getRequestedContentTypes();
		IResourceRepresentation representation = getRepresentation(resource, resourceRequest, requestedContentTypes, resourceRequest.getOSLCVersion());
		if (representation == null) {
			representation = getRepresentation(resource, resourceRequest, requestedContentTypes, OSLCCoreIdentifiers.ANY_VERSION);
		}
		if (representation == null) {
			throw new UnacceptableMediaTypeException(requestedContentTypes.toString());
		}
		return representation;
	}

	/**
	 * Makes up to four attempts, in this order: the full content type at the request version, the
	 * full type at ANY_VERSION, and then a ContentType built from the MIME type alone at the same
	 * two versions.
	 */
	public IResourceRepresentation getRepresentation(IResource resource, IResourceRequest resourceRequest, ContentType requestContentType) throws UnacceptableMediaTypeException {
		IResourceRepresentation representation = fetchRepresentation(resource, resourceRequest, requestContentType);
		if (representation == null) {
			ContentType contentType = new ContentType(requestContentType.getMimeType());
			representation = fetchRepresentation(resource, resourceRequest, contentType);
		}
		if (representation == null) {
			throw new UnacceptableMediaTypeException(requestContentType.toString());
		}
		return representation;
	}

	private IResourceRepresentation fetchRepresentation(IResource resource, IResourceRequest resourceRequest, ContentType contentType) throws UnacceptableMediaTypeException {
		IResourceRepresentation representation = getRepresentation(resource, resourceRequest, contentType, resourceRequest.getOSLCVersion());
		if (representation == null) {
			representation = getRepresentation(resource, resourceRequest, contentType, OSLCCoreIdentifiers.ANY_VERSION);
		}
		return representation;
	}

	/**
	 * The outer loop runs over content types, so the order of the requested types decides the
	 * match before the order of the descriptors does.
	 */
	private IResourceRepresentation getRepresentation(IResource resource, IResourceRequest resourceRequest, List<ContentType> contentTypes, Version version) {
		for (ContentType contentType : contentTypes) {
			for (RepresentationHandlerDescriptor descriptor : getDescriptors()) {
				if (descriptor.handles(contentType, resource, version)) {
					return descriptor.getHandler().createResourceRepresentation(resource, resourceRequest, contentType);
				}
			}
		}
		return null;
	}

	private IResourceRepresentation getRepresentation(IResource resource, IResourceRequest resourceRequest, ContentType contentType, Version version) {
		for (RepresentationHandlerDescriptor descriptor : getDescriptors()) {
			if (descriptor.handles(contentType, resource, version)) {
				return descriptor.getHandler().createResourceRepresentation(resource, resourceRequest, contentType);
			}
		}
		return null;
	}

	@Override
	protected RepresentationHandlerDescriptor handleExtensionAdded(IConfigurationElement element) throws TeamServiceRegistryException {
		RepresentationHandlerDescriptor descriptor = new RepresentationHandlerDescriptor(element);
		descriptor.start();
		fAllSupportedContentTypes.addAll(descriptor.getContentTypes());
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, RepresentationHandlerDescriptor descriptor) throws Exception {
		fAllSupportedContentTypes.removeAll(descriptor.getContentTypes());
		descriptor.stop();
	}
}
