/*
 * Exposes a single work item attribute as a resource. Its identifier, type and title are read from
 * the attribute returned by findItem. getChildResource intercepts four sub-properties
 * ("enumeration", "valueSet", "defaultValue" and "nullValue") and turns their raw values into
 * resources according to the attribute type. Other sub-properties go to ItemResource.
 * getResourceValue performs that conversion, and getWorkItem builds the work item that defaults
 * may depend on.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;

public class WorkItemAttributeResource extends ItemResource<IAttribute> implements IAttributeResource {
	private final IWorkItemServer fWorkItemServer;
	
	public WorkItemAttributeResource(ResourceContext context, IAttribute attribute, IWorkItemServer workItemServer, IRepositoryItemService itemService) {
		super(context, attribute, IAttribute.ITEM_TYPE, "attribute", itemService); //$NON-NLS-1$
		
		fWorkItemServer = workItemServer;
	}

	public WorkItemAttributeResource(ResourceContext context, IWorkItemServer workItemServer, IRepositoryItemService itemService) {
		// Passes null for the attribute. WorkItemAttributeResourceHandler.getResource uses this
		// form.
		this(context, null, workItemServer, itemService);
	}

	public String getIdentifier() throws TeamRepositoryException,
			BadRequestException {
		return findItem().getIdentifier();
	}

	public String getAttributeType() throws TeamRepositoryException,
			BadRequestException {
		return findItem().getAttributeType();
	}

	public boolean isCollection() throws TeamRepositoryException,
			BadRequestException {
		return false;
	}

	@Override
	public String getTitle() throws TeamRepositoryException, BadRequestException {
		return findItem().getDisplayName();
	}

	@Override
	public IResource getChildResource(IAttributeResource attributeResource, RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		String attributeIdentifier = attributeResource.getIdentifier();
		// "enumeration" answers whether the attribute's type is an enumeration type, as a value
		// resource.
		if ("enumeration".equals(attributeIdentifier)) { //$NON-NLS-1$
			Boolean isEnumeration = AttributeTypes.isEnumerationAttributeType(getAttributeType());
			return getResource(attributeResource, isEnumeration);
		} else if ("valueSet".equals(attributeIdentifier)) { //$NON-NLS-1$
			// Enumeration attributes take their value set from the EnumerationResource. All other
			// types get a WorkItemAttributeValueCollectionResource in a child context named after
			// the sub-property.
			if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
				return EnumerationResource.createResource(getContext().getRepositoryURL(), findItem(), fWorkItemServer);
			}
			
			ResourceContext context = getContext().createChildContext(attributeIdentifier);
			return new WorkItemAttributeValueCollectionResource(context, findItem(), fWorkItemServer);
		} else if ("defaultValue".equals(attributeIdentifier)) { //$NON-NLS-1$
			// The default value is computed against a work item built from the request parameters.
			// The null value below is computed without one.
			IWorkItem workItem = getWorkItem(parameters);
			Object defaultValue = findItem().getDefaultValue(fWorkItemServer.getAuditableCommon(), workItem, null);
			return getResourceValue(attributeResource, defaultValue);
		} else if ("nullValue".equals(attributeIdentifier)) { //$NON-NLS-1$
			Object nullValue = findItem().getNullValue(fWorkItemServer.getAuditableCommon(), null);
			return getResourceValue(attributeResource, nullValue);
		}
		
		return super.getChildResource(attributeResource, parameters);
	}

	private IResource getResourceValue(IAttributeResource attribute, Object value) throws TeamRepositoryException,
			BadRequestException {
		// An enumeration value is expected to be an Identifier and is resolved to a literal of the
		// attribute's enumeration by its string identifier. A null identifier reaches the final
		// return and yields null.
		if (AttributeTypes.isEnumerationAttributeType(getAttributeType())) {
			@SuppressWarnings("unchecked")
			Identifier<?> identifier = (Identifier<?>)value;
			if (identifier != null) {
				EnumerationResource enumerationResource = EnumerationResource.createResource(getContext().getRepositoryURL(), findItem(), fWorkItemServer);
				return enumerationResource.getChildResource(identifier.getStringIdentifier());
			}
		} else if ("type".equals(getAttributeType())) { //$NON-NLS-1$
			// Values of a "type" attribute are work item type identifier strings. They are
			// resolved in the attribute's project area, and a null value gives null.
			String typeIdentifier = (String)value;
			return (typeIdentifier != null ? WorkItemTypeResource.createResource(getContext().getRepositoryURL(), findItem().getProjectArea(), typeIdentifier, fWorkItemServer) : null);
		} else {
			// Any other attribute type is converted by the generic helper, using this attribute's
			// identifier and type.
			return getResource(attribute.getIdentifier(), getAttributeType(), value);
		}
		return null;
	}
	
	private IWorkItem getWorkItem(RequestParameters parameters) throws TeamRepositoryException,
		BadRequestException {
		return WorkItemHelper.getWorkItem(fWorkItemServer, findItem(), parameters);
	}

}
