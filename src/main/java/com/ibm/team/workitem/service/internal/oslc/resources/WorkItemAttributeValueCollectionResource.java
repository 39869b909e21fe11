/*
 * Lists the allowed values of one attribute as a read-only OSLC collection, evaluated against a
 * work item that is given up front or found from the request. State and resolution attributes take
 * their values from the work item's workflow, with resolutions limited to the work item's current
 * state. Other attributes use the attribute's value set, turned into work item type resources or
 * registry-built item resources. Contributor attributes other than owner, and all remaining types,
 * yield an empty collection.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkItemAttributeValueCollectionResource extends Resource implements ICollectionResource {
	private final IWorkItemServer fWorkItemServer;
	private final IAttribute fAttribute;
	/**
	 * May be null; in that case the work item is found from the request parameters on each call.
	 */
	private final IWorkItem fWorkItem;
	private final IProcessServerService fProcessServerService;

	public WorkItemAttributeValueCollectionResource(ResourceContext context, IAttribute attribute, IWorkItem workItem, IWorkItemServer workItemServer, IProcessServerService processServerService) {
		// The resource type is the attribute type string, which getChildResources compares against
		// "contributor" and "type".
		super(context, attribute.getAttributeType());
		fAttribute = attribute;
		fWorkItem = workItem;
		fWorkItemServer = workItemServer;
		fProcessServerService = processServerService;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters requestParameters) throws TeamRepositoryException, BadRequestException {
		// Contributor attributes other than owner get an empty collection without any work item
		// lookup.
		if ("contributor".equals(getType()) && !IWorkItem.OWNER_PROPERTY.equals(fAttribute.getIdentifier())) { //$NON-NLS-1$
			// only the owner attribute delivers a value set among contributor attributes
			return new CollectionResult(Collections.<IResource> emptyList());
		}
		IWorkItem workItem = getWorkItem(requestParameters);
		if (IWorkItem.RESOLUTION_PROPERTY.equals(fAttribute.getIdentifier())) {
			// resolutions depend on the work item's current state
			IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
			WorkflowCollectionResource.ResolutionCollectionResource resolutionCollection = WorkflowCollectionResource.createResolutionCollectionResource(fAttribute.getProjectArea(), workflowInfo,
					fWorkItemServer, fProcessServerService);

			List<IResource> resources = new ArrayList<IResource>();

			// Only resolutions allowed in the work item's current state are listed. A state with
			// two resolution ids yields two resources, in the order the workflow returns them.
			for (Identifier<IResolution> id : workflowInfo.getStateResolutionIds(workItem.getState2())) {
				final IResource resource = resolutionCollection.createResolutionResource(workflowInfo, id);
				resources.add(resource);
			}
			return new CollectionResult(resources);
		} else if (IWorkItem.STATE_PROPERTY.equals(fAttribute.getIdentifier())) {
			// states come from the work item's workflow
			IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
			WorkflowCollectionResource.StateCollectionResource stateCollection = WorkflowCollectionResource.createStateCollectionResource(fAttribute.getProjectArea(), workflowInfo, fWorkItemServer,
					fProcessServerService);

			// Only the OSLC version of the incoming request is passed on to the state collection,
			// not its other parameters.
			return stateCollection.getChildResources(new RequestParameters(requestParameters.getOSLCVersion()));
		}

		final Object[] values = fAttribute.getValueSet(fWorkItemServer.getAuditableCommon(), workItem, null);
		// A null or empty value set gives an empty collection rather than an error.
		if (values == null || values.length == 0) {
			return new CollectionResult(Collections.<IResource> emptyList());
		}

		// Type values are type id strings, resolved in the attribute's project area.
		if ("type".equals(getType())) { //$NON-NLS-1$
			List<IResource> resources = new ArrayList<IResource>();
			for (Object value : values) {
				String workItemType = (String) value;
				WorkItemTypeResource resource = WorkItemTypeResource.createResource(fAttribute.getProjectArea(), workItemType, fWorkItemServer);
				resources.add(resource);
			}
			return new CollectionResult(resources);
		}

		final String type = getType();
		// Item-typed values are turned into resources by the registry, keyed by the attribute
		// type; values for which it returns null are skipped.
		if (AttributeTypes.isItemAttributeType(type)) {
			List<IResource> resources = new ArrayList<IResource>();
			final ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
			for (Object value : values) {
				final IResource resource = registry.getResource(type, value);
				if (resource != null) {
					resources.add(resource);
				}

			}
			return new CollectionResult(resources);
		}

		// Any other attribute type gets an empty collection, even when its value set has entries.
		return new CollectionResult(Collections.<IResource> emptyList());
	}

	private IWorkItem getWorkItem(RequestParameters requestParameters) throws TeamRepositoryException, BadRequestException {
		if (fWorkItem == null) {
			return WorkItemHelper.getWorkItem(fWorkItemServer, fAttribute, requestParameters);
		}
		return fWorkItem;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return Messages.getClientString("WorkItemAttributeValueCollectionResource.TITLE_VALUE_SET"); //$NON-NLS-1$
	}

	@Override
	public IResource getChildResource(String identifier) throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	public IResource createResource(List<RequestParameters> properties, boolean copy) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ICollectionResource update(List<RequestParameters> properties, boolean copy) throws TeamRepositoryException, BadRequestException {
		throw new UnsupportedOperationException();
	}

}
