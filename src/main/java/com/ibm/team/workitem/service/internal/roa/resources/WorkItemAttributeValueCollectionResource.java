/*
 * Lists the values that one attribute allows, as resources, with the attribute's type as this
 * resource's type. Contributor attributes other than owner return an empty list. The resolution
 * attribute returns the resolutions allowed in the work item's current state, and the state
 * attribute returns the workflow's states. Every other attribute uses its value set evaluated
 * against a work item built from the request. Single-child lookup, last-modified time and ETag all
 * return null.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.ICollectionResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkItemAttributeValueCollectionResource extends Resource
		implements ICollectionResource {
	private final IAttribute fAttribute;
	private final IWorkItemServer fWorkItemServer;
	
	public WorkItemAttributeValueCollectionResource(ResourceContext context, IAttribute attribute, IWorkItemServer workItemServer) {
		super(context, attribute.getAttributeType());
		
		fAttribute = attribute;
		fWorkItemServer = workItemServer;
	}

	public List<IResource> getChildResources(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// This check runs before getWorkItem, so contributor attributes other than owner return an
		// empty list without building a work item.
		if ("contributor".equals(getType()) && !IWorkItem.OWNER_PROPERTY.equals(fAttribute.getIdentifier())) { //$NON-NLS-1$
			return Collections.emptyList();
		}
		
		IWorkItem workItem = getWorkItem(parameters);
		if (IWorkItem.RESOLUTION_PROPERTY.equals(fAttribute.getIdentifier())) {
			IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
			WorkflowCollectionResource.ResolutionCollectionResource resolutionCollection = WorkflowCollectionResource.createResolutionCollectionResource(getContext().getRepositoryURL(), fAttribute.getProjectArea(), workflowInfo, fWorkItemServer);
			
			List<IResource> resources = new ArrayList<IResource>();
			// Only the resolutions that the workflow maps to the work item's current state are
			// listed, not every resolution in the workflow.
			for (Identifier<IResolution> identifier : workflowInfo.getStateResolutionIds(workItem.getState2())) {
				resources.add(resolutionCollection.createResolutionResource(workflowInfo, identifier));
			}			
			return resources;
		} else if (IWorkItem.STATE_PROPERTY.equals(fAttribute.getIdentifier())) {
			IWorkflowInfo workflowInfo = fWorkItemServer.findWorkflowInfo(workItem, null);
			WorkflowCollectionResource.StateCollectionResource stateCollection = WorkflowCollectionResource.createStateCollectionResource(getContext().getRepositoryURL(), fAttribute.getProjectArea(), workflowInfo, fWorkItemServer);
			// The state collection is asked with a new, empty RequestParameters rather than the
			// caller's parameters.
			return stateCollection.getChildResources(new RequestParameters());
		} else {
			Object[] values = fAttribute.getValueSet(fWorkItemServer.getAuditableCommon(), workItem, null);
			// A null or empty value set gives an empty list for every attribute type handled
			// below.
			if (values == null || values.length == 0) {
				return Collections.emptyList();
			}
			
			if ("type".equals(getType())) { //$NON-NLS-1$
				List<IResource> resources = new ArrayList<IResource>();
				for (Object value : values) {
					// Value-set entries of a "type" attribute are cast to String, as work item
					// type identifiers, and resolved in the attribute's project area.
					String typeIdentifier = (String)value;
					WorkItemTypeResource resource = WorkItemTypeResource.createResource(getContext().getRepositoryURL(), fAttribute.getProjectArea(), typeIdentifier, fWorkItemServer);
					resources.add(resource);
				}
				return resources;
			} else if (AttributeTypes.isItemAttributeType(getType())) {
				List<IResource> resources = new ArrayList<IResource>();
				ResourceHandlerRegistry registry = ResourceHandlerRegistry.getInstance();
				for (Object value : values) {
					// The registry may return null for a value it cannot map, and such values are
					// skipped. The list can therefore be shorter than the value set.
					IResource resource = registry.getResource(value);
					if (resource != null) {
						resources.add(resource);
					}
				}
				return resources;
			}
			
			// Types that are neither "type" nor an item type, such as plain strings, return an
			// empty list even when the value set has entries.
			return Collections.emptyList();
		}
	}
	
	private IWorkItem getWorkItem(RequestParameters parameters) throws TeamRepositoryException,
		BadRequestException {
		return WorkItemHelper.getWorkItem(fWorkItemServer, fAttribute, parameters);
	}
	
	public IResource getChildResource(String identifier)
			throws TeamRepositoryException, BadRequestException {
		return null;
	}

	public String getTitle() throws TeamRepositoryException,
			BadRequestException {
		return Messages.getClientString("WorkItemAttributeValueCollectionResource.TITLE_VALUE_SET"); //$NON-NLS-1$
	}

	@Override
	protected Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
		return null;
	}

	@Override
	protected String getETag() throws TeamRepositoryException, BadRequestException {
		return null;
	}
	
}
