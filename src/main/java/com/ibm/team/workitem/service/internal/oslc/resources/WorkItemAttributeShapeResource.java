/*
 * Describes the shape of one work item attribute, for the specific resource that owns the
 * attribute. Keeping that resource lets allowed and default values be computed for that item
 * rather than for the attribute in general. The approval and approval task attributes take their
 * title from the descriptor's own display name when it has one; every other title comes from
 * AttributeShapeResource. Allowed values are fetched as a collection from the attribute resource
 * and returned only when the collection is non-empty.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;

@SuppressWarnings("restriction")
public class WorkItemAttributeShapeResource extends AttributeShapeResource {
	protected final IResource fResource;

	public WorkItemAttributeShapeResource(ResourceContext context, IResource resource,
			IAttributeResource attributeResource, IProjectAreaHandle handle) throws TeamRepositoryException, BadRequestException {
		super(context, attributeResource, handle);
		fResource = resource;
	}

	protected IResource getTitleResource(IAttributeResource attributeResource,
			Property property, Property attrProperty) throws TeamRepositoryException, BadRequestException {
		// The test is on attrProperty, the attribute being described, not on the property being
		// requested.
		if (RTCIdentifiers.APPROVAL_TASKS.equals(attrProperty)
				|| RTCIdentifiers.APPROVALS.equals(attrProperty)) {
			WorkItemAttributeDescriptor descriptor = null;
			IAttributeDescriptor attrDescriptor = fAttributeResource
					.getDescriptor();
			// A descriptor of any other type, or one without a display name, falls back to the
			// superclass title.
			if (attrDescriptor instanceof WorkItemAttributeDescriptor) {
				descriptor = (WorkItemAttributeDescriptor) attrDescriptor;
				if (descriptor.getDisplayNameFromDescriptor() != null) {
					String title = descriptor.getDisplayNameFromDescriptor();
					return getResource(attributeResource, title);
				}
			}
		}
		return super.getTitleResource(attributeResource, property,
				attrProperty);
	}

	protected IResource getAllowedValuesResource(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// fAttributeResource is the attribute being described; passing fResource lets the allowed
		// values depend on the owning item.
		ICollectionResource resource = fAttributeResource.getAllowedValues(fResource);
		if (resource != null) {
			ICollectionResult resourcesResult = resource.getChildResources(parameters);
			// A missing collection, a null result list or an empty list all yield null, never an
			// empty allowed-values resource; the wrapper's context is named after the
			// allowed-values property.
			if (resourcesResult != null && resourcesResult.getResources() != null && resourcesResult.getResources().size() > 0)
				return new AttributeShapeResource.AllowedValuesResource(getContext().createChildContext(OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES.getName()), resourcesResult);
		}

		return null;
	}

	protected IResource getDefaultValue(IAttributeResource attributeResource, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The default is computed for the owning item at the request's OSLC version.
		return fAttributeResource.getDefaultValue(attributeResource.getDescriptor(), fResource, parameters.getOSLCVersion());
	}

}
