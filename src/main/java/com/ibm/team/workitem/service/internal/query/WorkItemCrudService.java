/*
 * Exposes items through the repository CRUD framework, routing work item types to OSLC resource
 * handlers from ResourceHandlerRegistry. The Serializer renders an item or list through
 * RequestHandler.handleGET when a resource exists for it, and otherwise uses the base serializer.
 * The Deserializer performs creation and PATCH updates itself, writing to the response, and then
 * throws RequestHandledException, which serializeError ignores. createItem and updateItem
 * therefore just return the working copy. Each operation that touches RequestCache clears it both
 * before and in a finally block.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.IVirtualType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractCrudService;
import com.ibm.team.repository.service.BaseCrudDeserializer;
import com.ibm.team.repository.service.BaseCrudSerializer;
import com.ibm.team.repository.service.ICrudDeserializer;
import com.ibm.team.repository.service.ICrudSerializer;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.repository.service.ILocationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeTypeMapping;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestFailedException;
import com.ibm.team.workitem.service.internal.oslc.RequestHandledException;
import com.ibm.team.workitem.service.internal.oslc.RequestHandler;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.URLParameter;
import com.ibm.team.workitem.service.internal.oslc.resources.ErrorResource;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemCollectionQuerySupport;
import com.ibm.team.workitem.service.internal.oslc.resources.ItemResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkItemCrudService extends AbstractCrudService {

	/**
	 * Chooses between OSLC rendering and the base CRUD serializer for each request.
	 */
	private class Serializer extends BaseCrudSerializer {

		protected Serializer(ICrudService crudService, String repositoryURL) {
			super(crudService, repositoryURL);
		}

		@Override
		public void serializeItem(HttpServletRequest request, HttpServletResponse response,
				Location loc, IItem item) throws IOException {
			// When ResourceUtils.avoidClash is true for the request, the base serialization is
			// used unchanged and the cache is not touched.
			if (ResourceUtils.avoidClash(request)) {
				super.serializeItem(request, response, loc, item);
				return;
			}
			try {
				// Clearing before and again in finally means no cached state from earlier work is
				// seen here, and none is left behind, even when rendering throws.
				RequestCache.clearCache();
				IResource resource;
				String type = AttributeTypeMapping.getAttributeType(item);
				// Items with no mapped attribute type get no resource, so they fall to the base
				// serializer below.
				if (type != null) {
					resource = ResourceHandlerRegistry.getInstance().getResource(type, item);
				} else {
					resource = null;
				}
				if (resource == null) {
					super.serializeItem(request, response, loc, item);
				} else {
					serializeResource(request, response, resource);
				}
			} finally {
				RequestCache.clearCache();
			}
		}

		@Override
		public void serializeItems(HttpServletRequest request, HttpServletResponse response,
				Location loc, List<IItem> items) throws IOException {
			if (ResourceUtils.avoidClash(request)) {
				super.serializeItems(request, response, loc, items);
				return;
			}
			try {
				RequestCache.clearCache();
				// The resource is chosen once from the location's item type, so the whole list is
				// rendered as a single resource.
				AttributeType type = AttributeTypes.getAttributeType(loc.getItemType());
				IResource resource = ResourceHandlerRegistry.getInstance().getResource(type.getIdentifier(), items);
				serializeResource(request, response, resource);
			} finally {
				RequestCache.clearCache();
			}
		}

	    public void serializeError(HttpServletRequest request, HttpServletResponse response, Throwable ex, Integer status) throws IOException {
	    	// Work already answered by the deserializer must not get a second, error body.
	    	if (ex instanceof RequestHandledException) {
	    		return;
	    	}
	    	// The wrapped cause replaces the exception, and its HTTP status from
	    	// ResourceUtils.getHttpStatus overrides the status passed in. A deleteItem failure
	    	// therefore reports the status of the underlying exception.
	    	if (ex instanceof RequestFailedException) {
	    		ex = ((RequestFailedException)ex).getCause();
	    		status = ResourceUtils.getHttpStatus(ex);
	    	}
	    	// Only Exception subclasses become an ErrorResource. Other Throwables, and requests
	    	// where avoidClash holds, use the base error output.
	    	if (!ResourceUtils.avoidClash(request) && ex instanceof Exception) {
	    		IResource error = new ErrorResource((Exception)ex, status);
	    		serializeResource(request, response, error);
	    		return;
	    	}
	    	super.serializeError(request, response, ex, status);
	    }

		private void serializeResource(HttpServletRequest request, HttpServletResponse response,
				IResource resource) throws IOException {
			// Items, lists and errors all reach the client through the same GET handler.
			ResourceRequest resourceRequest = new ResourceRequest(request);
			RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
			handler.handleGET(resource, resourceRequest, response);
		}
	}

	private class Deserializer extends BaseCrudDeserializer {

		protected Deserializer(ICrudService crudService) {
			super(crudService);
		}

		/**
		 * Finds the container attribute type for the item type and asks the registry for its
		 * resource over an empty list. If that is a collection, it creates the new item from the
		 * request's multi-valued parameters. Returns null when no collection resource exists.
		 */
		public IItem deserializeNewItem(IItemType itemType,
				HttpServletRequest request, HttpServletResponse response) throws IOException,
				TeamRepositoryException {
			try {
				RequestCache.clearCache();
				ResourceRequest resourceRequest = new ResourceRequest(request);
				AttributeType type = AttributeTypes.getAttributeType(itemType);
				AttributeType collectionType = AttributeTypes.getContainerType(type.getIdentifier());
				IResource resource = ResourceHandlerRegistry.getInstance().getResource(collectionType.getIdentifier(), new ArrayList<IItem>());
				if (resource instanceof ICollectionResource) {
					try {
						ICollectionResource collection = (ICollectionResource)resource;
						collection.createResource(resourceRequest.getMultiParameters(), true);
						// This is not caught by the inner catch, so it leaves the method after the
						// finally clears the cache.
						throw new RequestHandledException();
					} catch (BadRequestException e) {
						// Malformed request data surfaces as IllegalArgumentException.
						throw new IllegalArgumentException(e);
					}
				}
			} finally {
				RequestCache.clearCache();
			}
			return null;
		}

		/**
		 * Applies the request as a PATCH through RequestHandler when the item maps to an
		 * ItemResource. Otherwise it returns null without reading the request body.
		 */
		public IItem deserializeWorkingCopy(IItem item,
				HttpServletRequest request, HttpServletResponse response) throws IOException,
				TeamRepositoryException {
			try {
				RequestCache.clearCache();
				ResourceRequest resourceRequest = new ResourceRequest(request);
				String type = AttributeTypeMapping.getAttributeType(item);
				IResource resource;
				if (type != null) {
					resource = ResourceHandlerRegistry.getInstance().getResource(type, item);
				} else {
					resource = null;
				}
				if (resource instanceof ItemResource<?>) {
					// Unchecked cast: the instanceof test only checks ItemResource, not its type
					// argument.
					final ItemResource<IAuditable> itemResource = (ItemResource<IAuditable>)resource;
					RequestHandler handler = new RequestHandler(getRequestRepositoryURL());
					handler.handlePATCH(itemResource, resourceRequest, response);
					throw new RequestHandledException();
				}
			} finally {
				RequestCache.clearCache();
			}
			return null;
		}

		/**
		 * Virtual items are never deserialized here.
		 */
		public IVirtual deserializeVirtual(IVirtualType type,
				HttpServletRequest request, HttpServletResponse response) throws IOException,
				TeamRepositoryException {
			return null;
		}

	}

	public WorkItemCrudService() {
	}

	@Override
	public IItemHandle getItemHandle(Location loc) throws TeamRepositoryException {
		// Falls back to the location service only when the base lookup finds no handle.
		IItemHandle handle = super.getItemHandle(loc);
		if (handle == null) {
			handle = getLocationService().resolveItemHandle(loc);
		}
		return handle;
	}

	/**
	 * Creation shares the update path.
	 */
	public IItemHandle createItem(IItem workingCopy, Map<String, String[]> args)
			throws TeamRepositoryException {
		return updateItem(workingCopy, args);
	}

	public IItemHandle updateItem(IItem workingCopy, Map<String, String[]> args)
			throws TeamRepositoryException {
		// Returns the working copy as is and does nothing else.
		return workingCopy;
	}

	/**
	 * Deletes through the item's OSLC resource. A missing resource gives ItemNotFoundException. An
	 * ErrorResource, or any exception thrown by delete, is wrapped in RequestFailedException,
	 * which serializeError later unwraps.
	 */
	public void deleteItem(IItemHandle handle, Map<String, String[]> args)
			throws TeamRepositoryException {
		IResource resource;
		String type = AttributeTypeMapping.getAttributeType(handle);
		if (type != null) {
			resource = ResourceHandlerRegistry.getInstance().getResource(type, handle);
		} else {
			resource = null;
		}
		if (resource == null) {
			throw new ItemNotFoundException(handle);
		}
		if (resource instanceof ErrorResource) {
			throw new RequestFailedException(((ErrorResource)resource).getException());
		}
		try {
			resource.delete();
		} catch (Exception e) {
			throw new RequestFailedException(e);
		}
	}

	/**
	 * Reads a collection by running an OSLC query built from the URL parameters. Types without an
	 * attribute type use the base implementation.
	 */
	public List<IItem> readItemCol(IItemType itemType, Map<String, String[]> parms)
			throws UnsupportedOperationException, TeamRepositoryException {
		try {
			RequestCache.clearCache();
			AttributeType attributeType = AttributeTypes.getAttributeType(itemType);
			if (attributeType == null) {
				return super.readItemCol(itemType, parms);
			}
			// Parameters are parsed for OSLCCoreIdentifiers.VERSION_DEFAULT.
			RequestParameters parameters = URLParameter.create(parms, OSLCCoreIdentifiers.VERSION_DEFAULT);
			try {
				ItemCollectionQuerySupport querySupport = getQuerySupport(parameters, itemType);
				List<IItem> items = new ArrayList<IItem>();
				final IQueryResult<IResolvedResult<IAuditable>> results = querySupport.queryItems(parameters);
				// Every result is collected into memory before returning, with no progress
				// monitor.
				while (results.hasNext(null)) {
					final IResolvedResult<IAuditable> result = results.next(null);
					items.add((IItem) result.getItem());
				}
				return items;
			} catch (BadRequestException e) {
				throw new IllegalArgumentException(e);
			}
		} finally {
			RequestCache.clearCache();
		}
	}

	@SuppressWarnings("unchecked")
	private ItemCollectionQuerySupport getQuerySupport(RequestParameters parameters, IItemType itemType)
			throws TeamRepositoryException, BadRequestException {
		// Looks the attribute type up again. Its only caller has already checked that it is not
		// null.
		AttributeType attributeType = AttributeTypes.getAttributeType(itemType);
		return new ItemCollectionQuerySupport(parameters, itemType, attributeType
				.getIdentifier(), null, getAuditableServer(), getQueryServer(), getContributorService());
	}

	public ICrudSerializer getSerializer() {
		// Each call builds a new serializer that holds the current request's repository URL.
		return new Serializer(this, getRequestRepositoryURL());
	}

	public ICrudDeserializer getDeserializer() {
		return new Deserializer(this);
	}

	protected IRepositoryItemService getItemService() {
		return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}

	private ILocationService getLocationService() {
		return (ILocationService) getService(ILocationService.class);
	}

	private IAuditableServer getAuditableServer() {
		return (IAuditableServer) getService(IAuditableServer.class);
	}

	private IQueryServer getQueryServer() {
		return (IQueryServer) getService(IQueryServer.class);
	}

	private IContributorService getContributorService() {
		return (IContributorService) getService(IContributorService.class);
	}
}
