/*
 * Maps OSLC request paths to handler descriptors that are contributed through an extension point,
 * and turns either a path or a plain value into a resource. Each added descriptor is indexed in up
 * to four places: a segment tree keyed by its resource path, a map keyed by its identifier, a
 * collection or single-item map keyed by each handled type, and, for resource-shape handlers, a
 * map keyed by the handled resource type. getResource(path, parameters) finds the deepest
 * registered prefix of the path, asks that handler for the root resource, and then walks the
 * remaining segments through collection children or composite attributes. The value-based lookups
 * try each handler registered for a type until one returns a resource.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.UnsupportedVersionException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.oslc.resources.ErrorResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;

public class ResourceHandlerRegistry extends ExtensionRegistryReader<ResourceHandlerDescriptor> {

	private static final String EXTENSION_POINT_ID = "oslcResourceHandlers"; //$NON-NLS-1$
	private static ResourceHandlerRegistry fgInstance;

	/**
	 * Node of the path tree. Each literal segment gets its own child in fHierarchy, but every
	 * segment that VariablePath treats as a variable shares the single fVariableHierarchy child.
	 * So "a/{x}" and "a/{y}" reach the same node, and whichever is added later overwrites the
	 * descriptor there.
	 */
	private static class ResourceHierarchy {
		private final Map<String, ResourceHierarchy> fHierarchy = new HashMap<String, ResourceHierarchy>();
		private ResourceHierarchy fVariableHierarchy;
		private ResourceHandlerDescriptor fDescriptor;

		public void add(IPath path, ResourceHandlerDescriptor descriptor) {
			ResourceHierarchy hierarchy = createHierarchy(path);
			hierarchy.setDescriptor(descriptor);
		}

		public ResourceHandlerDescriptor get(IPath path) {
			ResourceHierarchy hierarchy = getHierarchy(path);
			return (hierarchy != null) ? hierarchy.getDescriptor() : null;
		}

		/**
		 * Only the descriptor of the path's own node is cleared; the nodes stay in the tree. A later
		 * lookup through this path therefore falls back to the nearest ancestor's handler.
		 */
		public void remove(IPath path) {
			ResourceHierarchy hierarchy = createHierarchy(path);
			if (hierarchy != null) {
				hierarchy.setDescriptor(null);
			}
		}

		/**
		 * Creates any missing nodes along the way and returns the last one. An empty path returns
		 * this node itself.
		 */
		private ResourceHierarchy createHierarchy(IPath path) {
			ResourceHierarchy hierarchy = this;
			for (String segment : path.segments()) {
				hierarchy = hierarchy.create(segment);
			}
			return hierarchy;
		}

		private ResourceHierarchy create(String segment) {
			if (VariablePath.isVariable(segment)) {
				return internalCreateVariableHierarchy();
			} else {
				return internalCreate(segment);
			}
		}

		private ResourceHierarchy internalCreateVariableHierarchy() {
			if (fVariableHierarchy == null) {
				fVariableHierarchy = new ResourceHierarchy();
			}
			return fVariableHierarchy;
		}

		private ResourceHierarchy internalCreate(String segment) {
			ResourceHierarchy hierarchy = fHierarchy.get(segment);
			if (hierarchy == null) {
				hierarchy = new ResourceHierarchy();
				fHierarchy.put(segment, hierarchy);
			}
			return hierarchy;
		}

		/**
		 * Walks as far as the registered segments reach and stops at the first unmatched one, so a
		 * longer path resolves to its deepest registered prefix that has a handler. With "a/b"
		 * registered, "a/b/c/d" yields the node for "a/b", as does "a/b/c" when "a/b/c/d" is
		 * registered too; a path with no matching first segment yields this root node.
		 */
		private ResourceHierarchy getHierarchy(IPath path) {
			ResourceHierarchy hierarchy = this;
			ResourceHierarchy deepest = this;
			for (String segment : path.segments()) {
				ResourceHierarchy childHierarchy = hierarchy.get(segment);
				if (childHierarchy == null) {
					break;
				}
				hierarchy = childHierarchy;
				if (hierarchy.getDescriptor() != null) {
					deepest = hierarchy;
				}
			}
			return deepest;
		}

		/**
		 * A literal child always wins. Only when no literal child exists does the segment fall
		 * through to the variable child, which may be null. With "a/b" and "a/{id}" both
		 * registered, "a/b" resolves literally and "a/c" resolves through the variable node.
		 */
		private ResourceHierarchy get(String key) {
			ResourceHierarchy hierarchy = fHierarchy.get(key);
			if (hierarchy == null) {
				hierarchy = fVariableHierarchy;
			}
			return hierarchy;
		}

		private void setDescriptor(ResourceHandlerDescriptor descriptor) {
			fDescriptor = descriptor;
		}

		public ResourceHandlerDescriptor getDescriptor() {
			return fDescriptor;
		}
	}

	/**
	 * Lazily creates the single registry and starts it under the class lock. Concurrent first
	 * callers therefore wait and then all receive the same instance.
	 */
	public static synchronized ResourceHandlerRegistry getInstance() {
		if (fgInstance == null) {
			fgInstance = new ResourceHandlerRegistry();
			fgInstance.start();
		}
		return fgInstance;
	}

	private final ResourceHierarchy fHierarchy = new ResourceHierarchy();
	private final Map<String, ResourceHandlerDescriptor> fDescriptorMap = new HashMap<String, ResourceHandlerDescriptor>();
	private final HashMap<String, List<ResourceHandlerDescriptor>> fDescriptorCollectionTypeMap = new HashMap<String, List<ResourceHandlerDescriptor>>();
	private final HashMap<String, List<ResourceHandlerDescriptor>> fDescriptorTypeMap = new HashMap<String, List<ResourceHandlerDescriptor>>();
	private final HashMap<String, List<ResourceHandlerDescriptor>> fResourceShapeHandlersMap = new HashMap<String, List<ResourceHandlerDescriptor>>();

	private ResourceHandlerRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID); //$NON-NLS-1$
	}

	/**
	 * True when a descriptor is registered for the path or for one of its prefixes, following the
	 * deepest-prefix rule of ResourceHierarchy.getHierarchy.
	 */
	public boolean isResourcePath(IPath path) {
		if (fHierarchy.get(path) != null) {
			return true;
		}

		return false;
	}

	public IResource getResource(IPath path, RequestParameters parameters) {
		IResource result = null;
		
		ResourceHandlerDescriptor descriptor = fHierarchy.get(path);
		if (descriptor != null) {
			try {
	
				// The version check runs before the handler is called. An unsupported version is
				// reported as an ErrorResource, not thrown.
				if (!descriptor.supportsVersion(parameters.getOSLCVersion())) {
					return new ErrorResource(new UnsupportedVersionException(parameters.getOSLCVersion()));
				}
				
	
				// Trims the request path to the descriptor's segment count. For example, a
				// descriptor at "a/{id}" (2 segments) and a request for "a/7/x/y" (4 segments)
				// give a rootPath of "a/7"; the segments "x" and "y" are resolved below.
				IPath rootPath = path;
				if (descriptor.getResourcePath().segmentCount() < path.segmentCount()) {
					rootPath = path.removeLastSegments(path.segmentCount() - descriptor.getResourcePath().segmentCount());
				}
	
				ResourceContext context = new ResourceContext(rootPath, descriptor.getResourcePath());
				result = descriptor.getHandler().getResource(context);
				
				if (path.segmentCount() > rootPath.segmentCount()) {
					Assert.isTrue(rootPath.isPrefixOf(path));
	
					// Resolves each leftover segment against the current result. A collection
					// takes the segment as a child key, and a composite takes it as an attribute
					// reference name. A result of any other type, including null, is left
					// unchanged for that segment.
					for (int i = rootPath.segmentCount(); i < path.segmentCount(); ++i) {
	
						if (result instanceof ICollectionResource) {
							ICollectionResource collectionResource = (ICollectionResource) result;
							result = collectionResource.getChildResource(path.segment(i));
						} else if (result instanceof ICompositeResource) {
							ICompositeResource compositeResource = (ICompositeResource) result;
							IAttributeResource attribute = getAttributeResource(compositeResource, path.segment(i));
							if (attribute == null) {
								// An unknown attribute name becomes an ItemNotFoundException,
								// which the catch below turns into an ErrorResource for that
								// segment.
								throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(path.segment(i)));
							}
							result = compositeResource.getChildResource(attribute, parameters);
						}
					}
				}
			} catch (TeamRepositoryException e) {
				return new ErrorResource(e);
			} catch (BadRequestException e) {
				return new ErrorResource(e);
			} catch (TeamServiceRegistryException e) {
				return new ErrorResource(e);
			}
		}
		
		// Covers both an unregistered path and a handler or child lookup that returned null.
		// Either way the caller gets a not-found ErrorResource for the whole path, never null.
		if (result == null) {
			result =  new ErrorResource(new ItemNotFoundException(ResourceUtils.getNotFoundMessage(path.toString())));
		}
		return result;
	}
	
	/**
	 * Matches the segment against each attribute descriptor's reference name, in the order
	 * getAttributes returns them. Returns null when none matches.
	 */
	private IAttributeResource getAttributeResource(ICompositeResource compositeResource, String uniqueReferenceName) throws TeamRepositoryException, BadRequestException {
		List<IAttributeResource> attributes = compositeResource.getAttributes();
		for (IAttributeResource attr: attributes) {
			if (uniqueReferenceName.equals(attr.getDescriptor().getReferenceName())) {
				return attr;
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null value and passes a value that is already a resource through
	 * unchanged. A Collection value is routed to the handlers registered as collection handlers
	 * for the type, and any other value to the single-item handlers.
	 */
	public IResource getResource(String type, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof IResource) {
			return (IResource)value;
		}
		List<ResourceHandlerDescriptor> descriptors = getDescriptors(type, (value instanceof Collection));
		return getResource(descriptors, type, value);
	}

	/**
	 * Always consults the collection handlers, whatever the value's class, and casts the first
	 * handler's result to ICollectionResource.
	 */
	public ICollectionResource getCollectionResource(String type, Object value) {
		if (value == null) {
			return null;
		}	
		if (value instanceof ICollectionResource) {
			return (ICollectionResource)value;
		}
		List<ResourceHandlerDescriptor> descriptors = getDescriptors(type, true);
		return (ICollectionResource) getResource(descriptors, type, value);
	}
	
	public IResource getShapeResource(String resourceType, Object value) {
		if (value == null) {
			return null;
		}
		List<ResourceHandlerDescriptor> descriptors = getResourceShapeHandlerDescriptors(resourceType);
		return getResource(descriptors, resourceType, value);
	}

	/**
	 * Tries handlers in registration order, and the first non-null result wins. A handler that
	 * throws is logged and skipped, so one failing contribution does not block the handlers after
	 * it. With no descriptors or no match, the result is null.
	 */
	private IResource getResource(List<ResourceHandlerDescriptor> descriptors, String type, Object value) {
		if (descriptors != null) {
			for (ResourceHandlerDescriptor	descriptor : descriptors) {
				try {
					IResourceHandler handler = descriptor.getHandler();
					IResource resource = handler.getResourceFor(type, value);
					if (resource == null) continue;

					return resource;
				} catch (Exception e) {
					WorkItemServicePlugin.getDefault().log(NLS.bind(Messages.getServerString("ResourceHandlerRegistry.ERROR_INVOKING_HANDLER"), descriptor.getIdentifier(), new Object[] {}), e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	private List<ResourceHandlerDescriptor> getResourceShapeHandlerDescriptors(String resourceType) {
		return fResourceShapeHandlersMap.get(resourceType);
	}

	private List<ResourceHandlerDescriptor> getDescriptors(String type, boolean collection) {
		if (collection) {
			return fDescriptorCollectionTypeMap.get(type);
		} else {
			return fDescriptorTypeMap.get(type);
		}
	}

	public VariablePath getPath(String resourceHandlerIdentifier) {
		ResourceHandlerDescriptor descriptor = fDescriptorMap.get(resourceHandlerIdentifier);
		return (descriptor != null) ? new VariablePath(descriptor.getResourcePath()) : null;
	}

	/**
	 * Starts the descriptor before indexing it, because the shape check and the shape map both
	 * call getHandler(). A descriptor goes into the collection map or the single-item map
	 * according to isCollection, never into both.
	 */
	@Override
	protected ResourceHandlerDescriptor handleExtensionAdded(IConfigurationElement element) throws TeamServiceRegistryException {
		ResourceHandlerDescriptor descriptor = new ResourceHandlerDescriptor(element);
		descriptor.start();
		
		fHierarchy.add(descriptor.getResourcePath(), descriptor);
		fDescriptorMap.put(descriptor.getIdentifier(), descriptor);
		if (descriptor.isCollection()) {
			addToMap(descriptor, fDescriptorCollectionTypeMap);
		} else {
			addToMap(descriptor, fDescriptorTypeMap);
		}
		if (isResourceShapeDescriptor(descriptor)) {
			// Shape handlers are keyed by the resource type they describe rather than by their
			// handled types, which is what getShapeResource looks up.
			IResourceShapeHandler handler = (IResourceShapeHandler) descriptor.getHandler();
			addToMap(handler.getHandledResourceType(), descriptor, fResourceShapeHandlersMap);
		}
		return descriptor;
	}

	/**
	 * Both conditions are required: the handler must implement IResourceShapeHandler, and
	 * "resourceShape" must appear among the descriptor's handled types.
	 */
	private boolean isResourceShapeDescriptor(ResourceHandlerDescriptor descriptor) throws TeamServiceRegistryException {
		if (descriptor.getHandler() instanceof IResourceShapeHandler) {
			for (String type : descriptor.getHandledTypes()) {
				if ("resourceShape".equals(type)) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}
	
	private void addToMap(ResourceHandlerDescriptor descriptor, Map<String, List<ResourceHandlerDescriptor>> descriptorMap) {
		for (String type : descriptor.getHandledTypes()) {
			addToMap(type, descriptor, descriptorMap);
		}
	}
	
	/**
	 * Appends to a per-key list that is created on first use, so the list order is registration
	 * order, which is the order getResource(descriptors, ...) tries handlers in.
	 */
	private void addToMap(String key, ResourceHandlerDescriptor descriptor, Map<String, List<ResourceHandlerDescriptor>> descriptorMap) {
		List<ResourceHandlerDescriptor> descriptors = descriptorMap.get(key);
		if (descriptors == null) {
			descriptors = new ArrayList<ResourceHandlerDescriptor>(2);
			descriptorMap.put(key, descriptors);
		}
		descriptors.add(descriptor);
	}

	/**
	 * Afterwards getPath returns null for this identifier, and lookups along this path fall back
	 * as described on ResourceHierarchy.remove. The descriptor is stopped only after it has been
	 * unindexed.
	 */
	@Override
	protected void handleExtensionRemoved(IConfigurationElement element, ResourceHandlerDescriptor descriptor) throws Exception {
		fHierarchy.remove(descriptor.getResourcePath());
		fDescriptorMap.remove(descriptor.getIdentifier());
		descriptor.stop();
	}
}
