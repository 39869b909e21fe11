/*
 * Exposes a work item attribute as an OSLC item resource and answers its child properties: the
 * enumeration flag, value set, default value, null value, local name and namespace URI. The
 * resource is built either with the attribute and its work item resource already known, or from a
 * context alone. In the second case the work item resource is found lazily from path variables: an
 * existing work item by numeric id, or a newly created work item of a named type in a project
 * area. Allowed values and defaults are computed against that work item. Raw values become
 * resources by attribute type, with enumeration and work item type values handled specially.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.internal.WorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public class WorkItemAttributeResource extends ItemResource<IAttribute> implements IAttributeResource {
	
	private final WorkItemServer fWorkItemServer;
	/**
	 * Cached descriptor, null until the first getDescriptor call builds it.
	 */
	private WorkItemAttributeDescriptor fDescriptor;
	/**
	 * Owning work item resource. It is null when built through the context-only constructor, then
	 * filled by findWorkItemResource on first need and reused afterward.
	 */
	private WorkItemResource fWorkItemResource;

	public WorkItemAttributeResource(ResourceContext context, IAttribute item, WorkItemResource workItemResource, WorkItemServer workItemServer, IRepositoryItemService itemService) {
		super(context, item, IAttribute.ITEM_TYPE, "attribute", itemService); //$NON-NLS-1$
		fWorkItemServer = workItemServer;
		fWorkItemResource = workItemResource;
	}

	/**
	 * Context-only form, used when the attribute and the work item are both to be resolved from
	 * the request path, so both start as null.
	 */
	public WorkItemAttributeResource(ResourceContext context, WorkItemServer workItemServer, IRepositoryItemService itemService) {
		this(context, null, null, workItemServer, itemService);
	}

	@Override
	public IAttributeDescriptor getDescriptor() throws TeamRepositoryException, BadRequestException {
		// Built once. Building it needs both the attribute item and the work item resource, so the
		// first call also triggers those lookups.
		if (fDescriptor == null) {
			fDescriptor = new WorkItemAttributeDescriptor(findItem(), findWorkItemResource());
		}
		return fDescriptor;
	}

	/**
	 * Resolution order: a non-empty workitemId is parsed as an integer and loaded with the full
	 * profile; otherwise a non-empty typeId creates a work item of that type in the project area
	 * named by projectAreaId. With neither, the result stays null and the field is left unset, so
	 * later calls try again. A non-numeric workitemId makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private WorkItemResource findWorkItemResource() throws TeamRepositoryException, BadRequestException {
		if (fWorkItemResource == null) {
			IWorkItem workItem = null;
			String workItemId = getContext().getPathVariable(WorkItemAttributeResourceHandler.VAR_WORKITEM_ID);
			if (workItemId == null || workItemId.isEmpty()) {
				String typeId = getContext().getPathVariable(WorkItemAttributeResourceHandler.VAR_WORKITEM_TYPE_ID);
				if (typeId != null && !typeId.isEmpty()) {
					IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(WorkItemAttributeResourceHandler.VAR_PROJECT_AREA_ID));
					IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, typeId, null);
					// Gives the later default and value-set lookups a work item of the requested
					// type to evaluate against when no existing work item is named.
					workItem = fWorkItemServer.createWorkItem(workItemType, null);
				}
			} else {
				workItem = fWorkItemServer.findWorkItemById(Integer.parseInt(workItemId), IWorkItem.FULL_PROFILE, null);
			}
			if (workItem != null) {
				// Looked up through the registry under the "workItem" key; the cast assumes that
				// handler returns a WorkItemResource.
				fWorkItemResource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem); //$NON-NLS-1$
			}
		}
		return fWorkItemResource;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getDisplayName();
	}

	@Override
	public IResource getChildResource(IAttributeResource attribute, RequestParameters requestParameters) throws TeamRepositoryException, BadRequestException {
		final String identifier = attribute.getDescriptor().getPublicIdentifier();
		if ("enumeration".equals(identifier)) { //$NON-NLS-1$
			// Answers with a boolean resource, true only for enumeration-typed attributes.
			Boolean isEnum = AttributeTypes.isEnumerationAttributeType(getAttributeType());
			return getResource(attribute, isEnum);
		} else if ("valueSet".equals(identifier)) { //$NON-NLS-1$
			return getAllowedValuesForWorkItem(getWorkItem(requestParameters));
		} else if ("defaultValue".equals(identifier)) { //$NON-NLS-1$
			final IWorkItem initDefaultWI = getWorkItem(requestParameters);
			return getDefaultValue(attribute.getDescriptor(), initDefaultWI);
		} else if ("nullValue".equals(identifier)) { //$NON-NLS-1$
			// The null value is asked of the attribute without any work item, so no work item
			// lookup happens for this property.
			final Object value = findItem().getNullValue(fWorkItemServer.getAuditableCommon(), null);
			return getResourceValue(attribute.getDescriptor(),  value);
		} else if ("localName".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, getDescriptor().getPublicIdentifier());
		} else if ("namespaceUri".equals(identifier)) { //$NON-NLS-1$
			return getResource(attribute, getDescriptor().getNamespace());
		}
		return super.getChildResource(attribute, requestParameters);
	}

	@Override
	public ICollectionResource getAllowedValues(IResource workItem) throws TeamRepositoryException, BadRequestException {
		// Any other kind of resource, including null, yields null.
		if (workItem instanceof WorkItemResource) {
			return getAllowedValuesForWorkItem(((WorkItemResource) workItem).findItem());
		}
		return null;
	}

	/**
	 * Enumeration attributes return the whole enumeration whatever the work item is. Other types
	 * get a collection under a child context named by the valueSet descriptor's reference name,
	 * evaluated against the given work item.
	 */
	private ICollectionResource getAllowedValuesForWorkItem(IWorkItem workItem) throws TeamRepositoryException, BadRequestException {

		if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
			return EnumerationResource.createResource(findItem(), fWorkItemServer);
		}
		IAttributeDescriptor valueSetAttributeDesc = AttributeRegistry.getInstance().getAttributeDescriptor(getType(), "valueSet"); //$NON-NLS-1$
		ResourceContext context = getContext().createChildContext(valueSetAttributeDesc.getReferenceName());
		return new WorkItemAttributeValueCollectionResource(context, findItem(), workItem, fWorkItemServer, fWorkItemServer.getService(IProcessServerService.class));
	}

	@Override
	public IResource getDefaultValue(IAttributeDescriptor attribute, IResource workItem, Version oslcVersion) throws TeamRepositoryException, BadRequestException {
		if (workItem != null && workItem instanceof WorkItemResource) {
			IWorkItem wi = ((WorkItemResource) workItem).findItem();
			// For the type attribute under OSLC core 2.0, the default is a work item type
			// resource: the work item's own type when it is new, otherwise the project area's
			// default type. Other attributes and versions use the attribute's computed default.
			if ("type".equals(getDescriptor().getAttributeType()) && OSLCCoreIdentifiers.VERSION_OSLC_CORE_20.equals(oslcVersion)) { //$NON-NLS-1$
				if (wi.isNewItem()) {
					return WorkItemTypeResource.createResource(wi.getProjectArea(), wi.getWorkItemType(), fWorkItemServer);
				}
				return WorkItemTypeResource.getDefaultWorkItemTypeResource(wi.getProjectArea(), fWorkItemServer);
			}
			return getDefaultValue(attribute, wi);
		}
		return null;
	}

	private IResource getDefaultValue(IAttributeDescriptor attribute, final IWorkItem workItem) throws TeamRepositoryException, BadRequestException {
		final Object value = findItem().getDefaultValue(fWorkItemServer.getAuditableCommon(), workItem, null);
		return getResourceValue(attribute, value);
	}

	/**
	 * Converts a raw attribute value into a resource. An enumeration value is an Identifier looked
	 * up as a literal of the enumeration resource. A type value is a type id string. Anything else
	 * goes to the generic getResource with the public identifier, attribute type and value. A null
	 * identifier or null type id gives null.
	 */
	private IResource getResourceValue(IAttributeDescriptor attribute, Object value) throws TeamRepositoryException, BadRequestException {
		if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
			final Identifier<?> id = (Identifier<?>) value;
			if (id != null) {
				final EnumerationResource enumResource = EnumerationResource.createResource(findItem(), fWorkItemServer);
				return enumResource.getChildResource(id.getStringIdentifier());
			}
			return null;
		} else if ("type".equals(getAttributeType())) { //$NON-NLS-1$
			final String typeId = (String) value;
			// the work item type is resolved in the attribute's own project area
			return typeId == null ? null : WorkItemTypeResource.createResource(findItem().getProjectArea(), typeId, fWorkItemServer);
		}
		return getResource(attribute.getPublicIdentifier(), getAttributeType(), value);
	}

	/**
	 * Prefers the work item resolved from the path variables. Without one, it falls back to
	 * WorkItemHelper, working from the attribute and the request parameters.
	 */
	private IWorkItem getWorkItem(RequestParameters requestParameters) throws TeamRepositoryException, BadRequestException {
		WorkItemResource workItemResource = findWorkItemResource();
		if (workItemResource != null) {
			return workItemResource.findItem();
		}
		return WorkItemHelper.getWorkItem(fWorkItemServer, findItem(), requestParameters);
	}
	
	private String getAttributeType() throws TeamRepositoryException, BadRequestException {
		return findItem().getAttributeType();
	}

	@Override
	public Location getLocation() throws TeamRepositoryException, BadRequestException {
		// The location is built from the item handle alone, independent of the work item path
		// variables used to reach this resource.
		return Location.itemLocation(getItemHandle(), null);
	}


}
