/*
 * Describes the resource shape of a work item. The shape is bound either to one work item by its
 * UUID or to a work item type by project area UUID and type identifier, and the two static
 * factories build the matching path contexts from registry variable paths. All shape content comes
 * from a WorkItemResource that findWorkItemResource locates on first use and caches in
 * fWorkItemResource; for a type shape it creates a new, unsaved work item of that type. getTitle,
 * getShapeDescribedFor and getPropertyShapes all read from that cached resource. getChildResource
 * adds access-context and service-provider links when a project area variable is bound.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resource shape of a work item, either for a work item instance (bound by the work item id)
 * or for a work item type (bound by project area and type id).
 * 
 * The "describes" property lists the Uri of the work item resource type, the work item type
 * resource and, for work items that are not new, the work item itself.
 * 
 * The "property" property lists the shapes of all attributes of the work item.
 */
public class WorkItemShapeResource extends ResourceShapeResource {
	
	/**
	 * Registry ids whose variable paths are bound to form instance-shape and type-shape URIs.
	 */
	protected static final String INSTANCE_SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.instanceShape"; //$NON-NLS-1$
	protected static final String SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.shape"; //$NON-NLS-1$
	
	/**
	 * Path variable names; they must match the variables in the registered paths for bind and
	 * getPathVariable to find them.
	 */
	protected static final String VAR_WORKITEM_ID = "id"; //$NON-NLS-1$
	protected static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$
	protected static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$
	
	/**
	 * Null until the first findWorkItemResource call, then reused by every later call on this
	 * instance.
	 */
	private WorkItemResource fWorkItemResource;
	protected IProcessServerService fProcessServerService;
	
	public WorkItemShapeResource(ResourceContext resourceContext, IProcessServerService processServerService, IWorkItemServer workItemServer) {
		super(resourceContext, workItemServer);
		fProcessServerService = processServerService;
	}
	
	public static WorkItemShapeResource createWorkItemShapeResource(IWorkItem workItem,
			                                                        IProcessServerService processServerService,
			                                                        IWorkItemServer workItemServer) {
		// An instance shape is keyed by the work item's UUID value, not its numeric id.
		ResourceContext resourceContext = createContextForInstanceShape(workItem.getItemId().getUuidValue());
		return new WorkItemShapeResource(resourceContext, processServerService, workItemServer);
	}
	
	public static WorkItemShapeResource createWorkItemShapeResource(IWorkItemType workItemType,
			                                                        IProcessServerService processServerService,
			                                                        IWorkItemServer workItemServer) {
		// A type shape binds no work item id variable, so findWorkItemResource takes its
		// create-new-item branch.
		ResourceContext resourceContext = createContextForTypeShape(workItemType.getProjectArea().getItemId().getUuidValue(),
				                                                    workItemType.getIdentifier());
		return new WorkItemShapeResource(resourceContext, processServerService, workItemServer);
	}

	@Override 
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters params) throws TeamRepositoryException, BadRequestException {
		// The superclass is asked first, and the two properties below are handled only when it
		// returns null.
		IResource resource = super.getChildResource(attributeResource, params);
		if (resource == null) {
			// The property depends on the request's OSLC version; when it is null, the null
			// superclass result is returned.
			Property property = attributeResource.getDescriptor().getProperty(params.getOSLCVersion());
			if (property != null) {
				if ((OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.equals(property))) {
					String projectAreaItemId = (String) getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					// Only type-shape contexts bind the project area variable, so instance shapes
					// get null for both properties.
					if (projectAreaItemId != null) {
						// The access context URI comes from the process service, looked up by the
						// project area UUID string.
						URI accUri = URI.create(fProcessServerService.getAccUriForProject(projectAreaItemId));
						return new URIResource(accUri);
					}
				}
				if ((OSLCCoreIdentifiers.SERVICE_PROVIDER.equals(property))) {
					String projectAreaItemId = (String) getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					if (projectAreaItemId != null) {
						IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
						if (projectAreaHandle != null) {
							IPath path = ServiceProviderResource.createPath(projectAreaHandle);
							IResource serviceProviderShapeResource = ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
							if (serviceProviderShapeResource != null) {
								// The link is ".xml" appended to the service provider resource
								// URI, wrapped as an "oslc" alias reference relative to the
								// request's repository URI.
								URI serverProviderURI = ResourceUtils.createServiceAliasReference(getRequestRepositoryURI(), "oslc", URI.create(serviceProviderShapeResource.getURI().toString() + ".xml")); //$NON-NLS-1$ //$NON-NLS-2$
								URIResource serverProviderURIResource = new URIResource(serverProviderURI);
								return serverProviderURIResource;
							}
						}
					}
				}
			}
		}
		// This is null when neither special case matched or a lookup along the way gave null.
		return resource;
		}
	
	private String getRequestRepositoryURI() {
		// Casts the auditable common to IAuditableServer to reach the repository URI of the
		// current request.
		return ((IAuditableServer) fWorkItemServer.getAuditableCommon()).getRequestRepositoryURI();
	}

	private static ResourceContext createContextForInstanceShape(String workItemId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(VAR_WORKITEM_ID, workItemId);
		
		VariablePath varPath = ResourceHandlerRegistry.getInstance().getPath(INSTANCE_SHAPE_HANDLER_ID);
		// bind fills the variables of the registered path from the map, and the context keeps both
		// the bound path and the variable pattern.
		IPath actualPath = varPath.bind(map);
		
		ResourceContext resourceContext = new ResourceContext(actualPath, varPath.getVariablePath());
		return resourceContext;
	}
	
	private static ResourceContext createContextForTypeShape(String contextId, String typeIdentifier) {
		VariablePath varPath = ResourceHandlerRegistry.getInstance().getPath(SHAPE_HANDLER_ID);

		Map<String, String> map = new HashMap<String, String>();
		map.put(VAR_PROJECT_AREA_ID, contextId);
		map.put(VAR_TYPE_ID, typeIdentifier);
		IPath actualPath = varPath.bind(map);
		
		ResourceContext resourceContext = new ResourceContext(actualPath, varPath.getVariablePath());
		return resourceContext;}

	/*
	 * We are describing resource shapes, or instances, so create a work item
	 * resource based on handle or type plus project area.
	 */
	private WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
		// Computed once per instance, so the create branch below makes at most one new work item.
		if (fWorkItemResource == null) {
			
			String workItemId = (String) getContext().getPathVariable(WorkItemShapeResource.VAR_WORKITEM_ID);
			IWorkItemHandle workItemHandle;
			// An instance shape's id variable takes precedence; project area and type are read
			// only when it is absent.
			if (workItemId != null) {
				workItemHandle = (IWorkItemHandle) ResourceUtils.getHandle(IWorkItem.ITEM_TYPE, workItemId);
			} else {
				// Work out the work item from project area and type
				String projectAreaItemId = (String) getContext().getPathVariable(VAR_PROJECT_AREA_ID);
				String typeId = (String) getContext().getPathVariable(VAR_TYPE_ID);
				IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
				IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectAreaHandle,typeId, null);
				
				// A new, unsaved work item of the type gives the shape an item whose attributes
				// come from that type.
				workItemHandle = fWorkItemServer.createWorkItem2(workItemType);
			}

			// A null from the registry is reported as not found, quoting the context path.
			fWorkItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItemHandle); //$NON-NLS-1$
			if (fWorkItemResource == null) {
				throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getContext().getPath().toString()));
			}
			
		}
		return fWorkItemResource;
	}
	
	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		// The title is taken from the work item type resource, so instance and type shapes of the
		// same type share a title.
		IWorkItem workItem = (IWorkItem) findWorkItemResource().findItem();
		WorkItemTypeResource workItemTypeResource = WorkItemTypeResource.createResource(workItem.getProjectArea(), workItem.getWorkItemType(), fWorkItemServer);
		return workItemTypeResource.getTitle();
	}
	
	/**
	 * The "describes" property.
	 */
	@Override
	protected IResource getShapeDescribedFor(IAttributeResource attr,
			RequestParameters params) throws TeamRepositoryException, BadRequestException {
		
		ArrayList<IResource> resources = new ArrayList<IResource>();
		
		WorkItemResource workItemResource = findWorkItemResource(); 
		
		// Add: Uri describing the type
		IAttributeTypeDescriptor descriptor = AttributeRegistry.getInstance().getTypeDescriptor(workItemResource.getType());
		// The type URI depends on the request's OSLC version; a null property leaves it out.
		Property property = descriptor.getProperty(params.getOSLCVersion());
		if (property != null) {
			resources.add(new URIResource(URI.create(property.toString())));
		}
		
		// Add: Resource describing work item type
		IWorkItem workItem = workItemResource.findItem(); 
		// The type is looked up again from the item's project area and type id so the registry can
		// build its "type" resource.
		IWorkItemType workItemType = fWorkItemServer.findWorkItemType(workItem.getProjectArea(), workItem.getWorkItemType(), null);
		IResource workItemTypeResource = ResourceHandlerRegistry.getInstance().getResource("type", workItemType); //$NON-NLS-1$
		if (workItemTypeResource != null) {
			resources.add(workItemTypeResource);
		}
		
		// Add: if the work item is not new, describe the item
		if (!workItem.isNewItem()) 
		{
			// A type shape's freshly created item is new, so in that case only the type URI and
			// type resource are listed.
			resources.add(workItemResource);
		}
		// When nothing was added, null is returned instead of an empty collection.
		if (resources.size() > 0) {
			return new SimpleCollectionResource(null, null, resources);
		}
		return null;
	}
	
	/**
	 * The "property" property.
	 */
	@Override
	protected IResource getPropertyShapes(IAttributeResource attr,
			RequestParameters params) throws TeamRepositoryException, BadRequestException {
		WorkItemResource workItemResource = findWorkItemResource();
		List<IAttributeResource> workItemAttributeResources = workItemResource.getAttributes();
		// One shape per work item attribute, in the attribute order.
		List<IResource> workItemAttributeShapes = new ArrayList<IResource>(workItemAttributeResources.size());
		for (IAttributeResource workItemAttributeResource : workItemAttributeResources)
		{
			workItemAttributeShapes.add(createAttributeShapeResource(workItemResource, workItemAttributeResource,params));
		}
		return new SimpleCollectionResource(
				null,
				null, 
				workItemAttributeShapes);
	}
	
	/**
	 * Each shape gets its own attribute context, the work item resource, the attribute and the
	 * work item's project area, and findItem runs once for each attribute.
	 */
	protected AttributeShapeResource createAttributeShapeResource(WorkItemResource workItemResource, IAttributeResource workItemAttributeResource, RequestParameters params) throws TeamRepositoryException, BadRequestException {
		return new AttributeShapeResource(
			createContextForAttribute(workItemAttributeResource),
			workItemResource,
			workItemAttributeResource,
			workItemResource.findItem().getProjectArea());
	}
	
}
