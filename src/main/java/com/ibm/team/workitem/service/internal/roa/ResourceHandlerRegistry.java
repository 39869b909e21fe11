/*
 * Maps request paths to resource handlers contributed as extensions, and turns a path into an
 * IResource. Each added extension becomes a started descriptor, filed both in a segment tree under
 * its resource path and in a map under its identifier; removal undoes both and stops it. A lookup
 * finds the deepest registered prefix of the path and asks that handler for the root resource. It
 * then walks the remaining segments through collection and composite children, turning lookup
 * failures into ErrorResource values. The registry is a lazily started, process-wide singleton.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.workitem.service.internal.roa.resources.ErrorResource;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;

/**
 * Tracks extensions implementing {@link IResourceHandler}.
 */
public class ResourceHandlerRegistry extends ExtensionRegistryReader<ResourceHandlerDescriptor> {

	/**
	 * Tree of path segments mapping resource paths to their handler descriptors.
	 * Variable segments, such as {@code id} in the {@code /wi/{id}} path, share
	 * a single child.
	 */
	private static class ResourceHierarchy {
		
		/**
		 * Literal segments keyed by their exact text; lookups try these before falling back to the
		 * variable child.
		 */
		private final Map<String, ResourceHierarchy> children;
		/**
		 * One node shared by every variable segment at this level, so /wi/{id} and /wi/{key} land
		 * on the same node and the later registration replaces the earlier descriptor.
		 */
		private ResourceHierarchy variableChild;
		/**
		 * Null when no handler is registered exactly here, including interior nodes that exist
		 * only as steps to deeper paths.
		 */
		private ResourceHandlerDescriptor descriptor;
		
		public ResourceHierarchy() {
			this.children = new HashMap<String, ResourceHierarchy>();
		}
		
		public void add(IPath path, ResourceHandlerDescriptor descriptor) {
			// Missing nodes along the path are created, so registering /wi/{id}/x alone also
			// leaves empty /wi and /wi/{id} nodes.
			ResourceHierarchy hierarchy = this.createHierarchy(path);
			hierarchy.setDescriptor(descriptor);
		}
		
		public ResourceHandlerDescriptor get(IPath path) {
			ResourceHierarchy hierarchy = this.getHierarchy(path);
			// With no registered prefix, getHierarchy returns the root, whose descriptor stays
			// null unless a handler registers the empty path, so unmatched paths give null.
			return (hierarchy != null) ? hierarchy.getDescriptor() : null;
		}
		
		/**
		 * Removal only clears the descriptor of the path's own node; empty nodes stay in the tree,
		 * so lookups through them fall back to the nearest ancestor's handler.
		 */
		public void remove(IPath path) {
			ResourceHierarchy hierarchy = this.createHierarchy(path);
			if (hierarchy != null)
				hierarchy.setDescriptor(null);
		}

		private ResourceHierarchy createHierarchy(IPath path) {
			ResourceHierarchy resource = this;
			for (String segment : path.segments())
				resource = resource.create(segment);
			return resource;
		}
		
		private ResourceHierarchy create(String segment) {
			if (VariablePath.isVariable(segment))
				return this.internalCreateVariableHierarchy();
			return this.internalCreate(segment);
		}
		
		private ResourceHierarchy internalCreateVariableHierarchy() {
			if (this.variableChild == null)
				this.variableChild = new ResourceHierarchy();
			return this.variableChild;
		}
		
		private ResourceHierarchy internalCreate(String segment) {
			ResourceHierarchy resource = this.children.get(segment);
			if (resource == null) {
				resource = new ResourceHierarchy();
				this.children.put(segment, resource);
			}
			return resource;
		}
		
		/**
		 * Stops at the first segment with no matching child and returns the deepest node reached
		 * that has a descriptor, so a longer request path like /wi/42/comments yields the
		 * descriptor registered for /wi/{id}; getResource then walks the remaining segments.
		 */
		private ResourceHierarchy getHierarchy(IPath path) {
			ResourceHierarchy hierarchy = this;
			ResourceHierarchy deepest = this;
			for (String segment : path.segments()) {
				// Uses the literal-then-variable rule from get(String), so any segment text
				// matches when a variable child exists.
				ResourceHierarchy child = hierarchy.get(segment);
				if (child == null)
					break;
				hierarchy = child;
				// Only nodes carrying a descriptor count, so empty interior nodes and cleared
				// nodes are passed over.
				if (hierarchy.getDescriptor() != null)
					deepest = hierarchy;
			}
			return deepest;
		}
		
		private ResourceHierarchy get(String key) {
			ResourceHierarchy resource = this.children.get(key);
			// A literal child wins over the variable child: with /wi/new and /wi/{id} both
			// registered, segment new picks the literal node while 42 falls through to the
			// variable node.
			return (resource == null) ? this.variableChild : resource;
		}
		
		private void setDescriptor(ResourceHandlerDescriptor descriptor) {
			this.descriptor = descriptor;
		}
		
		public ResourceHandlerDescriptor getDescriptor() {
			return this.descriptor;
		}
	}
	
	private static final String EXTENSION_POINT_ID = "resourceHandlers";
	
	private static volatile ResourceHandlerRegistry instance;
	
	/**
	 * Lazily creates and starts the singleton; the second null check inside the lock keeps two
	 * threads from both creating it, and the instance is published only once it is started.
	 */
	public static ResourceHandlerRegistry getInstance() {
		if (instance == null)
		{
			synchronized (EXTENSION_POINT_ID)
			{
				if (instance == null)
				{
					ResourceHandlerRegistry registry = new ResourceHandlerRegistry();
					registry.start();
					instance = registry;
				}
			}
		}
		return instance;
	}

	/**
	 * Serves path lookups for getResource and isResourcePath.
	 */
	private final ResourceHierarchy hierarchy;
	/**
	 * Serves identifier lookups for getPath; keyed by the descriptor's identifier.
	 */
	private final Map<String, ResourceHandlerDescriptor> descriptorMap;
	
	private ResourceHandlerRegistry() {
		super("com.ibm.team.workitem.service", EXTENSION_POINT_ID);
		this.hierarchy = new ResourceHierarchy();
		this.descriptorMap = new HashMap<String, ResourceHandlerDescriptor>();
	}

	public boolean isResourcePath(IPath path) {
		// True whenever a registered path is a prefix of this one, not only on exact matches:
		// wi/42/comments counts if wi/{id} is registered.
		ResourceHandlerDescriptor descriptor = this.hierarchy.get(path);
		if (descriptor != null)
			return true;
		return false;
	}

	public IResource getResource(String repositoryURL, IPath path, RequestParameters parameters) {
		IResource resource = null;
		ResourceHandlerDescriptor descriptor = this.hierarchy.get(path);
		if (descriptor != null) {
			IPath rootPath = path;
			// Trims the request path to the registered path's length, for example wi/42/comments
			// against wi/{id} (2 segments) gives root wi/42.
			if (descriptor.getResourcePath().segmentCount() < path.segmentCount())
				rootPath = path.removeLastSegments(path.segmentCount() - descriptor.getResourcePath().segmentCount());
			// The context pairs the actual root path with the registered pattern, such as wi/42
			// with wi/{id}.
			ResourceContext context = new ResourceContext(repositoryURL, rootPath, descriptor.getResourcePath());
			resource = descriptor.getHandler().getResource(context);
			
			/*
			 * Traverse the path as far as we can go to retrieve the child.
			 */
			if (path.segmentCount() > rootPath.segmentCount()) {
				// rootPath came from removeLastSegments on path, so it is a leading part of path.
				Assert.isTrue(rootPath.isPrefixOf(path));
				try {
					// Walks the leftover segments from index rootPath.segmentCount(); in the
					// example only comments at index 2 is visited.
					for (int i = rootPath.segmentCount(); i < path.segmentCount(); ++i) {
						if (resource instanceof ICollectionResource) {
							ICollectionResource collection = (ICollectionResource)resource;
							// A null child stays null for the remaining segments, since null fails
							// both instanceof checks, and ends in the not-found result below.
							resource = collection.getChildResource(path.segment(i));
						} else if (resource instanceof ICompositeResource) {
							ICompositeResource composite = (ICompositeResource)resource;
							IAttributeResource attributeResource = composite.getAttributeResource(path.segment(i));
							if (attributeResource != null) {
								resource = composite.getChildResource(attributeResource, parameters);
							} else {
								// The error thrown here is caught below and returned as an
								// ErrorResource.
								throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(path.segment(i)));
							}
						}
					}
				} catch (TeamRepositoryException ex) {
					// Failures during the walk return at once rather than reaching the generic
					// not-found branch.
					return new ErrorResource(ex);
				} catch (BadRequestException ex) {
					return new ErrorResource(ex);
				}
			}
		}
		// Reached with null when no handler matched, the handler returned null, or a collection
		// had no such child.
		if (resource == null) {
			String resourcePath =  path.toString();
			return new ErrorResource(new ItemNotFoundException(ResourceUtils.getNotFoundMessage(resourcePath)));
		}
		return resource;
	}
	
	public IResource getResource(Object object) {
		if (object == null) {
			return null;
		}
		// The first handler whose canHandle accepts the object wins, so the order of
		// getDescriptors decides when several accept.
		for (ResourceHandlerDescriptor descriptor : getDescriptors()) {
			IResourceHandler handler = descriptor.getHandler();
			if (handler.canHandle(object)) {
				return handler.getResourceFor(object);
			}
		}
		return null;
	}
	
	public IPath getResourcePath(Object object) {
		IResource resource = getResource(object);
		return resource != null ? resource.getPath() : null;
	}
	
	public VariablePath getPath(String resourceHandlerIdentifier) {
		ResourceHandlerDescriptor descriptor = this.descriptorMap.get(resourceHandlerIdentifier);
		// Unknown identifiers give null; otherwise the registered path is wrapped in a new
		// VariablePath.
		return descriptor != null ? new VariablePath(descriptor.getResourcePath()) : null;
	}

	@Override
	protected ResourceHandlerDescriptor handleExtensionAdded(
			IConfigurationElement configElement)
			throws TeamServiceRegistryException {
		ResourceHandlerDescriptor descriptor = new ResourceHandlerDescriptor(configElement);
		// Started before it becomes reachable through the tree or map.
		descriptor.start();
		// Another extension with the same path or identifier replaces this one in the tree node or
		// map entry.
		this.hierarchy.add(descriptor.getResourcePath(), descriptor);
		this.descriptorMap.put(descriptor.getIdentifier(), descriptor);
		return descriptor;
	}

	@Override
	protected void handleExtensionRemoved(IConfigurationElement configElement,
			ResourceHandlerDescriptor descriptor) throws Exception {
		// Removed from lookups before it is stopped.
		this.hierarchy.remove(descriptor.getResourcePath());
		this.descriptorMap.remove(descriptor.getIdentifier());
		descriptor.stop();
	}
}
