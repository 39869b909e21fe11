/*
 * Serves the allowed values of one work item attribute as an OSLC collection resource. The handler
 * makes a new resource per request context, and that resource's findAllowedValues resolves a work
 * item from the "id" path variable or, without it, creates a new work item of the type named by
 * "projectAreaId" and "typeId", then finds the attribute named by "propertyId". The static
 * getAllowedValuesResource chooses the source of values from the attribute type, and falls back to
 * workflow-derived collections for resolution and state. WorkItemTRSShapeResource also calls that
 * static method, so its behaviour affects both the allowed-values endpoint and TRS shapes.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.IResourceHandler;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkItemTRSAttributeAllowedValuesResourceHandler extends AbstractService implements
		IResourceHandler {

	@Override
	public IResource getResource(ResourceContext context) {
		// Each call builds a fresh resource bound to this service, which later looks up
		// IWorkItemServer and IProcessServerService through it.
		return new WorkItemTRSAttributeAllowedValuesResource(context, this);
	}

	@Override
	public IResource getResourceFor(String type, Object item) {
		// Returns null for every type and item, so this handler can only be reached through a path
		// context, never by item lookup.
		return null;
	}

	/**
	 * Holds per-request state: the result of findAllowedValues is computed once and then reused
	 * for the life of this instance.
	 */
	private static class WorkItemTRSAttributeAllowedValuesResource extends AttributeShapeResource.AllowedValuesResource {

		/**
		 * The id URI variable
		 */
		private static final String VAR_WORKITEM_ID = "id"; //$NON-NLS-1$

		/**
		 * The projectAreaId URI variable
		 */
		private static final String VAR_PROJECT_AREA_ID = "projectAreaId"; //$NON-NLS-1$

		/**
		 * The typeId URI variable
		 */
		private static final String VAR_TYPE_ID = "typeId"; //$NON-NLS-1$

		/**
		 * The propertyId URI variable
		 */
		private static final String VAR_PROPERTY_ID = "propertyId"; //$NON-NLS-1$

		/**
		 * Service used only to look up server services on demand in the two getters at the end of
		 * this class.
		 */
		private final AbstractService fService;

		/**
		 * Kept apart from fAllowedValues because a null result, such as an unknown property id,
		 * must also be cached and not recomputed on the next call.
		 */
		private boolean fAllowedValuesLoaded = false;
		private ICollectionResource fAllowedValues;

		private WorkItemTRSAttributeAllowedValuesResource(ResourceContext context, AbstractService service) {
			super(context);
			fService = service;
		}

		@Override
		protected ICollectionResource findAllowedValues(RequestParameters requestParams) throws TeamRepositoryException,
				BadRequestException
		{
			if (!fAllowedValuesLoaded)
			{
				IWorkItemHandle workItem;
				// Get the workitem
				String workItemId = getContext().getPathVariable(VAR_WORKITEM_ID);
				if (workItemId != null)
				{
					// The path variable is turned into a handle with no fetch, so a missing work
					// item is only detected by the registry lookup below.
					workItem = (IWorkItemHandle) ResourceUtils.getHandle(IWorkItem.ITEM_TYPE, workItemId);
				}
				else
				{
					// This may be a request for an empty workitem shape
					String projectAreaId = getContext().getPathVariable(VAR_PROJECT_AREA_ID);
					String typeId = getContext().getPathVariable(VAR_TYPE_ID);
					IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaId);
					// An unknown typeId is passed straight on to createWorkItem2; nothing here
					// checks the returned type.
					IWorkItemType workItemType = getWorkItemServer().findWorkItemType(projectArea, typeId, null);
					// Allowed values for resolution attribute are calculated based on the workflow.
					workItem = getWorkItemServer().createWorkItem2(workItemType);
				}

				// For now, we only handle shapes for normal WorkItems. There is currently no way to get
				// any other type of resource shapes.
				WorkItemResource workItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem);
				// A null registry result ends the request with a not-found error built from the
				// request path.
				if (workItemResource == null)
				{
					throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(getContext().getPath()
						.toString()));
				}

				// Get the requested attribute
				String propertyId = getContext().getPathVariable(VAR_PROPERTY_ID);
				// The attribute is searched in the project area of the resolved work item, so a
				// propertyId unknown to that area leaves fAllowedValues null.
				IAttribute attribute = getWorkItemServer().findAttribute(
						workItemResource.findItem().getProjectArea(), propertyId, null);
				if (attribute != null)
				{
					IAttributeResource attributeResource = (IAttributeResource) ResourceHandlerRegistry
							.getInstance().getResource("attribute", attribute); //$NON-NLS-1$
					fAllowedValues = getAllowedValuesResource(attributeResource, workItemResource, workItemResource.findItem().getProjectArea(), getWorkItemServer(), getProcessServerService(),
							requestParams);
				}
				// Set on every path that reaches here, including when no attribute was found.
				fAllowedValuesLoaded = true;
			}
			return fAllowedValues;
		}

		private IWorkItemServer getWorkItemServer() {
			return fService.getService(IWorkItemServer.class);
		}

		private IProcessServerService getProcessServerService() {
			return fService.getService(IProcessServerService.class);
		}
	}
	/**
	 * Returns null when no branch applies, for example for a string attribute that is neither
	 * resolution nor state. Callers must handle that null.
	 */
	public static ICollectionResource getAllowedValuesResource(IAttributeResource attributeResource, WorkItemResource workItemResource, IProjectAreaHandle projectAreaHandle,
			IWorkItemServer workItemServer, IProcessServerService processServerService, RequestParameters requestParams)
			throws TeamRepositoryException, BadRequestException
	{

		ICollectionResource allowedValuesResource = null;
		// A null attribute type skips all type-based branches and goes straight to the resolution
		// and state fallback.
		String attributeType = attributeResource.getDescriptor().getAttributeType();
		if (attributeType != null)
		{
			// Enumerations and enumeration lists take their values from the attribute resource
			// itself, evaluated against the given work item.
			if (AttributeTypes.isEnumerationListAttributeType(attributeType)
					|| AttributeTypes.isEnumerationAttributeType(attributeType))
			{
				allowedValuesResource = attributeResource.getAllowedValues(workItemResource);
			}
			else if ("deliverable".equals(attributeType)) //$NON-NLS-1$
			{
				List<IDeliverable> deliverables = workItemServer.findDeliverablesByProjectArea(
						projectAreaHandle, false, IDeliverable.SMALL_PROFILE, null);
				if (deliverables != null)
				{
					List<IResource> resources = new ArrayList<IResource>();
					ResourceHandlerRegistry resourceHandlerRegistry = ResourceHandlerRegistry
							.getInstance();
					// Each deliverable is turned into a resource through the registry. Entries the
					// registry cannot map are dropped, so the list may be shorter than the query
					// result.
					for (Object deliverableObject : deliverables)
					{
						IResource deliverableResoruce = (IResource) resourceHandlerRegistry.getResource(
								"deliverable", deliverableObject); //$NON-NLS-1$
						if (deliverableResoruce != null)
						{
							resources.add(deliverableResoruce);
						}
					}
					allowedValuesResource = new SimpleCollectionResource(null, null, resources);
				}
			}
			else if ("category".equals(attributeType)) //$NON-NLS-1$
			{

				List<ICategory> categories = workItemServer.findCategories(projectAreaHandle,
						ICategory.SMALL_PROFILE, null);
				// The unassigned category is appended so it also appears as an allowed value
				// beside the regular categories.
				ICategory rootCategory = workItemServer.findUnassignedCategory(projectAreaHandle,
						ICategory.SMALL_PROFILE, null);
				if (rootCategory != null)
				{
					categories.add(rootCategory);
				}
				if (categories != null)
				{
					List<IResource> resources = new ArrayList<IResource>();
					ResourceHandlerRegistry resourceHandlerRegistry = ResourceHandlerRegistry
							.getInstance();
					for (ICategory category : categories)
					{
						IResource categoryResource = (IResource) resourceHandlerRegistry.getResource(
								"category", category); //$NON-NLS-1$
						if (categoryResource != null)
						{
							resources.add(categoryResource);
						}
					}
					allowedValuesResource = new SimpleCollectionResource(null, null, resources);
				}
			}
		}
		// Reached when the type was null or unrecognized, or when the chosen branch produced null,
		// for instance an enumeration that returned no collection.
		if (allowedValuesResource == null)
		{
			// The property depends on the OSLC version in the request, so the resolution and state
			// matches below are checked against that version's identifiers.
			Property attributeResourceProperty = attributeResource.getDescriptor().getProperty(requestParams.getOSLCVersion());

			if (RTCIdentifiers.RESOLUTION.equals(attributeResourceProperty))
			{
				// Resolution values come from the workflow of the work item's current type. For an
				// empty shape, this is the newly created work item.
				IWorkflowInfo workflowInfo = workItemServer.findWorkflowInfo(workItemResource.findItem(),
						null);
				allowedValuesResource = WorkflowCollectionResource.createResolutionCollectionResource(
						projectAreaHandle, workflowInfo, workItemServer, processServerService);
			}
			else if (RTCIdentifiers.STATE.equals(attributeResourceProperty))
			{
				IWorkflowInfo workflowInfo = workItemServer.findWorkflowInfo(workItemResource.findItem(),
						null);
				allowedValuesResource = WorkflowCollectionResource.createStateCollectionResource(projectAreaHandle,
						workflowInfo, workItemServer, processServerService);
			}
		}
		return allowedValuesResource;
	}
}
