/*
 * Serves the collection of work item attributes for a project area, and can also list only the
 * attributes that a work item requires. When the "_required" parameter is true, getChildResources
 * builds a new work item through getWorkItem and createWorkItem, asks the server which properties
 * that item requires, and maps each one to its attribute resource. Otherwise it defers to
 * ItemCollectionResource. createResource reads the new attribute's settings from the mapped
 * request parameters, creates it on the server, and saves it only when asked. The same work item
 * server is shared by every method.
 */
package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IQueryCommon;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IRequestParameter;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceContext;
import com.ibm.team.workitem.service.internal.roa.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkItemAttributeCollectionResource extends ItemCollectionResource {
	private final IWorkItemServer fWorkItemServer;
	
	public WorkItemAttributeCollectionResource(ResourceContext context, IWorkItemServer workItemServer, IQueryCommon queryCommon) {
		super(context, IAttribute.ITEM_TYPE, "attribute", Messages.getClientString("WorkItemAttributeCollectionResource.TITLE_ATTRIBUTES"), workItemServer.getAuditableCommon(), queryCommon); //$NON-NLS-1$
		
		fWorkItemServer = workItemServer;
	}

	@Override
	public List<IResource> getChildResources(RequestParameters parameters)
			throws TeamRepositoryException, BadRequestException {
		// The flag is read only when the parameter is present. A request without "_required"
		// therefore falls through to the generic collection listing.
		if (parameters.hasParameter("_required") && ResourceUtils.getBoolean(parameters.getParameter("_required").getValue())) { //$NON-NLS-1$ //$NON-NLS-2$
			List<IResource> requiredAttributes = new ArrayList<IResource>();
			
			IWorkItem workItem = getWorkItem(parameters);
			// The required properties are computed for the work item that getWorkItem builds, so
			// its type and any "_dependencies" values decide the result.
			List<String> required = fWorkItemServer.findRequiredProperties(workItem, null);
			for (String identifier : required) {
				// Each required property identifier is resolved to an attribute in the work item's
				// own project area. The registry then wraps that attribute as a resource.
				IAttribute attribute = fWorkItemServer.findAttribute(workItem.getProjectArea(), identifier, null);
				IResource attributeResource = ResourceHandlerRegistry.getInstance().getResource(attribute);
				requiredAttributes.add(attributeResource);
			}
			
			return requiredAttributes;
		}
		
		return super.getChildResources(parameters);
	}
	
	@Override
	public IResource createResource(RequestParameters requestParameters, boolean store) throws TeamRepositoryException, BadRequestException {
		// The raw request parameters are wrapped with this collection's mapping, item type and
		// repository URL, so that names such as "identifier" and "type" can be looked up below.
		MappedParameters parameters = new MappedParameters(requestParameters, getMapping(), getType(), getContext().getRepositoryURL());
		
		// Project area, identifier and attribute type are requested as required. Full-text kind,
		// display name and internal flag are optional and may fall back to defaults.
		IProjectAreaHandle projectArea = getProjectArea(parameters, true);
		String identifier = getIdentifier(parameters, true);
		String attributeType = getAttributeType(parameters);
		String fullTextKind = getFullTextKind(parameters);
		// The display name falls back to the identifier when "name" is missing or empty. For
		// example, identifier "riskLevel" with no name gives the display name "riskLevel".
		String displayName = getDisplayName(parameters, identifier);
		Boolean isInternal = getIsInternal(parameters);

		IAttribute attribute = fWorkItemServer.createNewAttribute(projectArea, identifier, attributeType, fullTextKind, null);
		attribute.setDisplayName(displayName);
		// setInternal is called only when "internal" was supplied, so the attribute otherwise
		// keeps whatever internal setting createNewAttribute gave it.
		if (isInternal != null) {
			attribute.setInternal(isInternal);
		}
		
		// When store is false, the attribute is created and returned as a resource but never
		// passed to saveAttribute.
		if (store) {
			fWorkItemServer.saveAttribute(attribute, null);
		}
		
		return ResourceHandlerRegistry.getInstance().getResource(attribute);
	}

	private IProjectAreaHandle getProjectArea(MappedParameters parameters, boolean required) throws TeamRepositoryException, BadRequestException {
		return parameters.getProjectArea(required);
	}

	private String getIdentifier(MappedParameters parameters, boolean required) throws TeamRepositoryException, BadRequestException {
		return parameters.getString("identifier", required); //$NON-NLS-1$
	}

	private String getAttributeType(MappedParameters parameters) throws TeamRepositoryException, BadRequestException {
		return parameters.getString("type", true); //$NON-NLS-1$
	}
	
	private String getFullTextKind(MappedParameters parameters) throws TeamRepositoryException, BadRequestException {
		String fullTextKind = parameters.getString("fullTextType", false); //$NON-NLS-1$
		// A missing "fullTextType" becomes IAttribute.FULL_TEXT_KIND_DEFAULT.
		return (fullTextKind == null ? IAttribute.FULL_TEXT_KIND_DEFAULT : fullTextKind);
	}
	
	private String getDisplayName(MappedParameters parameters, String identifier) throws TeamRepositoryException, BadRequestException {
		String displayName = parameters.getString("name", false); //$NON-NLS-1$
		return (displayName == null || displayName.length() == 0 ? identifier : displayName);
	}
	
	private Boolean getIsInternal(MappedParameters parameters) throws TeamRepositoryException, BadRequestException {
		return parameters.getBoolean("internal", false); //$NON-NLS-1$
	}

	private IWorkItem getWorkItem(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		MappedParameters mapped = new MappedParameters(parameters, getMapping(), getType(), getContext().getRepositoryURL());
		
		// With "_dependencies", the new work item is filled with the nested values before its
		// required properties are computed. Without it, a blank work item of the default type is
		// used.
		if (parameters.hasParameter("_dependencies")) { //$NON-NLS-1$
			IRequestParameter parameter = parameters.getParameter("_dependencies"); //$NON-NLS-1$
			RequestParameters dependencyParameters = parameter.getChildParameters();
			// The project area is looked up first among the top-level parameters, as optional.
			// Only when it is absent is it read from the dependency parameters, mapped as
			// "workItem", where it is marked required.
			IProjectAreaHandle projectArea = getProjectArea(mapped, false);
			if (projectArea == null) {
				MappedParameters mappedDependencyParams = new MappedParameters(dependencyParameters, getMapping(), "workItem", getContext().getRepositoryURL()); //$NON-NLS-1$
				projectArea = getProjectArea(mappedDependencyParams, true);
			}
			
			IWorkItem workItem = createWorkItem(projectArea);
			WorkItemResource resource = (WorkItemResource)ResourceHandlerRegistry.getInstance().getResource(workItem);
			// The nested parameters are applied through the work item resource's update with false
			// as the second argument. The cast assumes the registry returns a WorkItemResource for
			// a work item.
			WorkItemResource updated = (WorkItemResource)resource.updateResource(dependencyParameters, false);
			return (IWorkItem)updated.findItem();
		}
		
		return createWorkItem(getProjectArea(mapped, true));
	}

	private IWorkItem createWorkItem(IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		// The work item type is the default value of the built-in "type" attribute type, queried
		// with null for its other arguments. That type identifier is then looked up in the given
		// project area.
		AttributeType type = AttributeTypes.getAttributeType("type"); //$NON-NLS-1$
		String typeIdentifier = (String)type.getDefaultValue(fWorkItemServer.getAuditableCommon(), null, null, null);
		
		IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, typeIdentifier, null);
		return fWorkItemServer.createWorkItem2(workItemType);
	}

}
