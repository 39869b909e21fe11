/*
 * Builds work item type shapes for a TRS feed by adapting the inherited work item shape, with
 * special handling when the request comes from an LQE client. Two static lists of property and
 * type URIs decide which attributes get a hidden flag, and only when a User-Agent parameter equals
 * "LQE/1.0". createAttributeShapeResource returns an anonymous attribute shape whose
 * getChildResource post-processes each shape property: hidden flags for LQE, read-only entries
 * dropped, allowed values recomputed through WorkItemTRSAttributeAllowedValuesResourceHandler and
 * left out when empty, and fixed range, representation and value type for resolution and state.
 * Contexts for a type shape bind projectAreaId and typeId into the path registered under
 * TRS_SHAPE_HANDLER_ID.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.JazzIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.OSLCCMIdentifiersV2;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkItemTRSShapeResource extends WorkItemShapeResource {

	/**
	 * Registry id whose variable path must accept the projectAreaId and typeId bindings made in
	 * createContextForTRSTypeShape.
	 */
	protected static final String TRS_SHAPE_HANDLER_ID = "com.ibm.team.workitem.resourceHandler.trs.shape"; //$NON-NLS-1$

	/**
	 * Stored as URI strings, so the checks below compare Property.toUri().toString() values rather
	 * than Property objects.
	 */
	private static final List<String> LQE_HIDDEN_PROPERTIES = Arrays.asList(new String[] {
			OSLCCoreIdentifiers.SERVICE_PROVIDER.toUri().toString(),
			OSLCCoreIdentifiers.SHAPE_PROPERTY_INSTANCE_SHAPE.toUri().toString(),
			OSLCCoreIdentifiers.PROPERTY_DISCUSSED_BY.toUri().toString(),
			DublinCoreIdentifiers.IDENTIFIER.toUri().toString(),
			OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTEXT.toUri().toString(),
			OSLCCoreIdentifiers.PROPERTY_ACCESS_CONTROL.toUri().toString(),
			OSLCCoreIdentifiers.PROPERTY_SCHEDULE.toUri().toString(),
			OSLCCMIdentifiersV2.TRACK_CHANGE_SET.toUri().toString(),
			OSLCCMIdentifiersV2.STATUS.toUri().toString(),
			RTCIdentifiers.TYPE.toUri().toString(),
			RTCIdentifiers.TIME_SHEET.toUri().toString(),
			RTCIdentifiers.PROGRESS_TRACKING.toUri().toString(),
			RTCIdentifiers.REPOSITORY.toUri().toString(),
			RTCIdentifiers.CONTEXT_ID.toUri().toString(),
			RTCIdentifiers.LINK_ATTACHMENT.toUri().toString(),
			RTCIdentifiers.LINK_FILESYSTEM_CHANGE_SET.toUri().toString(),
			RTCIdentifiers.LINK_TESTSUITE.toUri().toString(), });

	/**
	 * Matched against the URI of an attribute's type property, not the attribute's own property.
	 */
	private static final List<String> LQE_HIDDEN_TYPES = Arrays.asList(new String[] {
			RTCIdentifiers.TEAM_AREA_RESOURCE.toUri().toString(),
			RTCIdentifiers.PROJECT_AREA_RESOURCE.toUri().toString(),
			RTCIdentifiers.ITERATION_RESOURCE.toUri().toString(),
			});

	/**
	 * Constructor
	 * 
	 * @param resourceContext
	 * @param processServerService
	 * @param workItemServer
	 */
	public WorkItemTRSShapeResource(ResourceContext resourceContext,
			IProcessServerService processServerService,
			IWorkItemServer workItemServer) {
		super(resourceContext, processServerService, workItemServer);
	}

	public static boolean isLqeHiddenAttribute(String attribute) {
		return LQE_HIDDEN_PROPERTIES.contains(attribute);
	}

	public static boolean isLqeHiddenAttribute(Property attribute) {
		return LQE_HIDDEN_PROPERTIES.contains(attribute.toUri().toString());
	}

	/**
	 * For a registered type id, the result is true only if its version-specific property URI is
	 * listed in LQE_HIDDEN_TYPES. A registered descriptor with no property gives false.
	 * Unregistered ids are hidden only when they are "processArea" or "processAreaList".
	 */
	public static boolean isLqeHiddenType(String attributeTypeId, Version oslcVersion) {
		String attributeType = null;
		final IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeTypeId);
		if (typeDescriptor != null) {
			final Property typeProperty = typeDescriptor.getProperty(oslcVersion);
			if (typeProperty != null) {
				attributeType = typeProperty.toUri().toString();
				return LQE_HIDDEN_TYPES.contains(attributeType);
			}
		} else {
			if ("processArea".equals(attributeTypeId)) { //$NON-NLS-1$
				return true;
			} else if ("processAreaList".equals(attributeTypeId)) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	/**
	 * Constructs a new shape resource for a specific work item type
	 * 
	 * @param workItemType
	 *            the work item type
	 * @param processServerService
	 *            the process server service
	 * @param workItemServer
	 *            the work item server
	 * @return the shape resource
	 */
	public static WorkItemShapeResource createWorkItemTRSShapeResource(
			IWorkItemType workItemType, IProcessServerService processServerService,
			IWorkItemServer workItemServer) {
		// Binds the project area's UUID string as projectAreaId and the type's identifier as
		// typeId.
		ResourceContext context = createContextForTRSTypeShape(workItemType.getProjectArea().getItemId().getUuidValue(), workItemType.getIdentifier());
		return new WorkItemTRSShapeResource(context, processServerService, workItemServer);
	}

	private static ResourceContext createContextForTRSTypeShape(String contextId, String typeIdentifier) {
		final VariablePath variablePath = ResourceHandlerRegistry.getInstance().getPath(TRS_SHAPE_HANDLER_ID);

		final Map<String, String> bindings = new HashMap<String, String>();
		bindings.put("projectAreaId", contextId); //$NON-NLS-1$
		// this is not really the type, but the type's identifier
		bindings.put("typeId", typeIdentifier); //$NON-NLS-1$
		// Substitutes the bindings into the registered template to give the concrete path of this
		// shape.
		final IPath actualPath = variablePath.bind(bindings);

		return new ResourceContext(actualPath, variablePath.getVariablePath());
	}

	/**
	 * True if any User-Agent parameter equals "LQE/1.0" exactly. A missing parameter list or other
	 * values give false.
	 */
	protected boolean isLQERequest(RequestParameters requestParams) {
		final List<IRequestParameter> userAgents = requestParams.getParameters(JazzIdentifiers.USER_AGENT);
		if (userAgents != null) {
			for (final IRequestParameter userAgent : userAgents) {
				if ("LQE/1.0".equals(userAgent.getValue())) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates an attribute shape resource for a work item attribute
	 * 
	 * @param workItemResource
	 *            the work item resource the attribute belongs
	 * @param workItemAttributeResource
	 *            the attribute resource
	 * @param requestParams
	 *            the request parameters to use
	 * @return the new attribute shape resource
	 * @throws TeamRepositoryException
	 *             if a repository error occurs
	 * @throws BadRequestException
	 *             if the request parameters are invalid
	 */
	@Override
	protected AttributeShapeResource createAttributeShapeResource(WorkItemResource workItemResource,
			IAttributeResource workItemAttributeResource, RequestParameters requestParams)
		throws TeamRepositoryException, BadRequestException {
		// The attribute shape uses this work item's project area, while the allowed-values branch
		// below uses the project area from this shape's path.
		return new AttributeShapeResource(
			createContextForAttribute(workItemAttributeResource),
			workItemResource, workItemAttributeResource,
			workItemResource.findItem().getProjectArea()) {
			@Override
			public IResource getChildResource(IAttributeResource attribute,
					RequestParameters requestParams) throws TeamRepositoryException,
					BadRequestException {
				// The base result is the default; each branch below may replace it, set it to null
				// to omit the property, or return early.
				IResource result = super.getChildResource(attribute, requestParams);

				Property property = attribute.getDescriptor().getProperty(
						requestParams.getOSLCVersion());
				Property attributeProperty = fAttributeResource.getDescriptor().getProperty(requestParams.getOSLCVersion());
				// A property missing in the requested OSLC version leaves the base result
				// unchanged.
				if (property != null && attributeProperty != null) {
					Property attributeResourceProperty = fAttributeResource.getDescriptor().getProperty(requestParams.getOSLCVersion());
					if (attributeResourceProperty != null) {
						// Only the hidden flag is overridden, and only for LQE requests whose
						// attribute type or attribute property is in the hidden lists. Other
						// callers keep the inherited value.
						if (OSLCCoreIdentifiers.SHAPE_PROPERTY_HIDDEN.equals(property)) {
							if (WorkItemTRSShapeResource.this.isLQERequest(requestParams)) {
								final String attributeTypeId = fAttributeResource.getDescriptor().getAttributeType();
								if (WorkItemTRSShapeResource.isLqeHiddenType(attributeTypeId, requestParams.getOSLCVersion())
										|| WorkItemTRSShapeResource.isLqeHiddenAttribute(attributeResourceProperty)) {
									// Replaces the inherited value with a hidden flag of true.
									result = getResource(attribute, true);
								}
							}
						} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_READ_ONLY.equals(property)) {
							// omit read-only properties
							result = null;
						} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES
								.equals(property)) {
							// For now, we only handle shapes for normal WorkItems. There is currently no way to get
							// any other type of resource shapes.
							result = null;
							// result is cleared first, so a null collection or an empty value list
							// drops the allowed-values property entirely rather than emitting an
							// empty one.
							final ICollectionResource allowedValuesResource = WorkItemTRSAttributeAllowedValuesResourceHandler.getAllowedValuesResource(
									fAttributeResource, (WorkItemResource) fResource, WorkItemTRSShapeResource.this.getProjectAreaHandle(),
									WorkItemTRSShapeResource.this.fWorkItemServer, WorkItemTRSShapeResource.this.fProcessServerService, requestParams);

							if (allowedValuesResource != null) {
								ICollectionResult allowedValues = allowedValuesResource.getChildResources(requestParams);
								// Only a non-empty value list yields an AllowedValuesResource, in
								// a child context named after the allowed-values property.
								if (allowedValues != null && allowedValues.getResources() != null&& allowedValues.getResources().size() > 0) {
									result = new AttributeShapeResource.AllowedValuesResource(
											getContext().createChildContext(
													OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUES
															.getName()), allowedValues);
								}
							}
						}

						// Runs after the chain above. For resolution and state, its early returns
						// override the range, representation and value type of the base shape.
						if (RTCIdentifiers.RESOLUTION.equals(attributeResourceProperty)
								|| RTCIdentifiers.STATE.equals(attributeResourceProperty)) {
							if (OSLCCoreIdentifiers.SHAPE_PROPERTY_RANGE.equals(property)) {
								// The type descriptor is looked up by the property's name. If no
								// descriptor or URI is found, the base range result is kept.
								final IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor(attributeResourceProperty.getName());
								if (typeDescriptor != null) {
									Property type = typeDescriptor.getProperty(requestParams.getOSLCVersion());
									if (type != null) {
										URI uri = type.toUri();
										if(uri != null) {
											final ArrayList<IResource> rangeResources = new ArrayList<IResource>();
											rangeResources.add(new URIResource(uri));
											// The range becomes a one-element collection holding
											// the type URI.
											return new SimpleCollectionResource(null, null, rangeResources);
										}
									}
								}
							} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_REPRESENTATION.equals(property)) {
								// Resolution and state are reported with the OSLC core Either
								// representation.
								return new URIResource(URI.create("http://open-services.net/ns/core#Either")); //$NON-NLS-1$
							} else if (OSLCCoreIdentifiers.SHAPE_PROPERTY_VALUE_TYPE.equals(property)) {
								// Their value type is reported as an OSLC core Resource.
								return new URIResource(URI.create("http://open-services.net/ns/core#Resource")); //$NON-NLS-1$
							}
						}
					}
				}
				return result;
				}

			@Override
			protected IResource getPropertyValueShapeValue()
				throws TeamRepositoryException, BadRequestException {
				// Returns null for every attribute of a TRS shape.
				return null;
			}
		};
	}

	private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
		// Reads projectAreaId from this shape's own path, so a context built without that variable
		// cannot give a project area here.
		return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable("projectAreaId")); //$NON-NLS-1$
	}
}
