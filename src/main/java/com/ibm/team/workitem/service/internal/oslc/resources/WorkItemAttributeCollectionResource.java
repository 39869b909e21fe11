/*
 * Exposes the attribute collection of work items. Listing either delegates to the generic item
 * collection or, when the _required flag is true, lists only the attributes that the work item
 * service reports as required for the work item described by the request. Creation reads each
 * parameter set in turn, creates an attribute in the given project area, applies the display name
 * and internal flag, optionally saves it, and wraps it through the registry's attribute handler.
 * All parameter reads share one helper that enforces mandatory values.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Work Item Attribute collection resource is able to create an New Attribute.
 */
public class WorkItemAttributeCollectionResource extends ItemCollectionResource {

	/**
	 * Query flag; a value that ResourceUtils.getBoolean reads as true switches getChildResources
	 * to the required-attributes list.
	 */
	public final static Property REQUIRED = new Property("_required");  //$NON-NLS-1$
	public final static Property DEPENDENCIES = new Property("_dependencies");  //$NON-NLS-1$

	private final IWorkItemServer fWorkItemServer;
	
	public WorkItemAttributeCollectionResource(ResourceContext context, IWorkItemServer workItemServer, IAuditableServer auditableServer, IQueryServer queryServer, IContributorService contributorService) {
		super(context, IAttribute.ITEM_TYPE, "attribute", Messages.getClientString("WorkItemAttributeCollectionResource.TITLE_ATTRIBUTES"), auditableServer, queryServer, contributorService); //$NON-NLS-1$ //$NON-NLS-2$
		fWorkItemServer = workItemServer;
	}

	@Override
	public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// hasParameter is checked first so the value is only read when present; an absent or false
		// flag falls through to the normal listing.
		if (parameters.hasParameter(REQUIRED) && ResourceUtils.getBoolean(parameters.getParameter(REQUIRED).getValue())) {
			// build attribute collection for required
			List<IResource> requiredAttributes = new ArrayList<IResource>();
			IWorkItem workItem = WorkItemHelper.getWorkItem(fWorkItemServer, null, parameters);
			List<String> required = fWorkItemServer.findRequiredProperties(workItem, null);
			// The result follows the order returned by findRequiredProperties; each identifier is
			// resolved in the work item's project area and wrapped by the registry's attribute
			// handler.
			for (String identifier : required) {
				IAttribute attribute = fWorkItemServer.findAttribute(workItem.getProjectArea(), identifier, null);
				IResource attributeResource = ResourceHandlerRegistry.getInstance().getResource("attribute", attribute); //$NON-NLS-1$
				requiredAttributes.add(attributeResource);
			}
			return new CollectionResult(requiredAttributes);
		} else {
			return  super.getChildResources(parameters);
		}
	}

	/**
	 * Processes the parameter list in order, creating one attribute per entry; with store false
	 * the attributes are created but not saved, yet they are still returned as resources.
	 */
	public IResource createResource(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
		ArrayList<IResource> resources = new ArrayList<IResource>();
		for (RequestParameters parameter : parameters) {
			IProjectAreaHandle projectArea = getProjectArea(parameter, true);
			String identifier = getIdentifier(parameter);
			String attributeType = getAttributeType(parameter);
			String fullTextKind = getFullTextKind(parameter);
			String displayName = getDisplayName(parameter, identifier);
			Boolean isInternal = getIsInternal(parameter);

			IAttribute attribute = fWorkItemServer.createNewAttribute(projectArea, identifier, attributeType, fullTextKind, null);
			attribute.setDisplayName(displayName);
			if (isInternal != null) {
				attribute.setInternal(isInternal.booleanValue());
			}
			if (store) {
				fWorkItemServer.saveAttribute(attribute, null);
			}
			resources.add(ResourceHandlerRegistry.getInstance().getResource("attribute", attribute)); //$NON-NLS-1$
		}
		// A single entry is returned as the attribute resource itself; zero or several entries are
		// wrapped in a collection with this collection's context and type, so three parameter sets
		// yield one collection of three.
		return resources.size() == 1 ? resources.get(0) : new SimpleCollectionResource(getContext(), getType(), resources);
	}
	
	private IProjectAreaHandle getProjectArea(RequestParameters parameters, boolean mandatory) throws TeamRepositoryException, BadRequestException {
		return WorkItemHelper.getProjectArea(parameters, mandatory);
	}

	private String getIdentifier(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return getParameterValue(parameters, DublinCoreIdentifiers.IDENTIFIER, true);
	}
	
	private String getAttributeType(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		return getParameterValue(parameters, DublinCoreIdentifiers.TYPE, true);
	}
	
	private String getFullTextKind(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		String fullTextKind = getParameterValue(parameters, RTCIdentifiers.FULL_TEXT_TYPE, false);
		// A missing full text kind falls back to IAttribute.FULL_TEXT_KIND_DEFAULT.
		return fullTextKind == null ? IAttribute.FULL_TEXT_KIND_DEFAULT : fullTextKind;
	}
	
	private String getDisplayName(RequestParameters parameters, String identifier) throws TeamRepositoryException, BadRequestException {
		String displayName = getParameterValue(parameters, DublinCoreIdentifiers.TITLE, false);
		// An absent or empty title falls back to the identifier, so identifier "severity2" with
		// title "" gets display name "severity2".
		return displayName == null || displayName.length() == 0 ? identifier : displayName;
	}
	
	private Boolean getIsInternal(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		String value = getParameterValue(parameters, RTCIdentifiers.INTERNAL, false);
		// Boolean.valueOf gives true only for "true", ignoring case; a missing parameter or any
		// other text gives false.
		return Boolean.valueOf(value);
	}
	
	/**
	 * When a required property is absent this throws BadRequestException naming the property; an
	 * absent optional property yields null, which callers replace with their defaults.
	 */
	private String getParameterValue(RequestParameters parameters, Property property, boolean required) throws TeamRepositoryException, BadRequestException {
		IRequestParameter parameter = parameters.getParameter(property);
		if (parameter == null) {
			if (required) {
				throw new BadRequestException(ResourceUtils.getMissingParameterMessage(property.toString()));
			} else {
				return null;
			}
		}
		return parameter.getValue();
	}

}
