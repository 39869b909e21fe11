package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.DublinCoreIdentifiers;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

import org.eclipse.core.runtime.Assert;

public class WorkItemHelper {
	
	private final static Property PARAM_DEPENDENCIES = new Property("_dependencies"); //$NON-NLS-1$
	
	private final IWorkItemCommon fWorkItemServer;
	private final IProjectAreaHandle fProjectArea;
	
	/**
	 * Builds a new work item of the context item's default type and fills it from the request.
	 * When a "_dependencies" parameter is present, only its child parameters are applied, and the
	 * other top-level parameters are ignored.
	 */
	public static IWorkItem getWorkItem(IWorkItemServer workItemServer, IAttribute contextItem, RequestParameters params) throws TeamRepositoryException, BadRequestException {
		// Use the dependency parameters, if given
		if (params.hasParameter(PARAM_DEPENDENCIES)) {
			IRequestParameter dependencies = params.getParameter(PARAM_DEPENDENCIES);
			// This replaces the whole parameter set, so later steps read only the nested values.
			params = dependencies.getChildParameters();
		}
		
		// Get the default work item type
		AttributeType type = AttributeTypes.getAttributeType("type"); //$NON-NLS-1$
		// The default type comes from the "type" attribute, evaluated against the context item.
		// The work item type is then looked up in the context item's project area.
		String workItemTypeId = (String) type.getDefaultValue(workItemServer.getAuditableCommon(),
				null, contextItem, null);
		IWorkItemType workItemType = workItemServer.findWorkItemType(contextItem.getProjectArea(),
				workItemTypeId, null);
		
		// Create the work item
		IWorkItem workItem = workItemServer.createWorkItem2(workItemType);
		
		WorkItemResource resource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource("workItem", workItem); //$NON-NLS-1$
		// Passing false to update leaves the new work item unsaved. The caller gets back an
		// in-memory item.
		resource = (WorkItemResource) resource.update(params, false);
		
		// Return the updated work item
		return (IWorkItem) resource.findItem();
	}
	
	/**
	 * Convenience method for getting the IProjectAreaHandle from a set of parameters, for example we might
	 * get a value of a url like
	 * 
	 * http://localhost:9080/ccm/resources/project/MyProject
	 * 
	 * or simply an identifier.
	 * 
	 * In either case we need to get the project area object. 
	 * @param params a set of request parameters
	 * @param required indicates whether the project area is required or not
	 * @return the project area handle or null if not required and not specified
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public static IProjectAreaHandle getProjectArea(RequestParameters params, boolean required) throws TeamRepositoryException, BadRequestException {
		
		// Check a project area has been specified
		IRequestParameter projectParam = params.getParameter(RTCIdentifiers.PROJECT_AREA);
		// A missing parameter is an error only when it is required. Otherwise the method returns
		// null rather than throwing.
		if (projectParam == null) {
			if (required) {
				throw new BadRequestException(ResourceUtils.getMissingParameterMessage(RTCIdentifiers.PROJECT_AREA.toString()));
			} else {
				return null;
			}
		}
		String projectAreaString = projectParam.getValue();
		
		// Try to parse this as a resource path
		IPath path = ResourceUtils.getResourcePath(projectAreaString);
		// A value that parses as a resource path must resolve to a project area resource. Any
		// other resource type is rejected as a bad request instead of falling back to identifier
		// parsing.
		if (path != null) {
			// Attempt to get a project area resource
			IResource resource =  ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
			if (resource instanceof ProjectAreaResource) {
				return (IProjectAreaHandle) ((ProjectAreaResource) resource).getItemHandle();
			} else {
				throw new BadRequestException(ResourceUtils.getBadRequestMessage(RTCIdentifiers.PROJECT_AREA.toString(), projectAreaString));
			}
		} else {
			// Arg not a valid project area path 
			return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, projectAreaString);
		}
	}
	
	/**
	 * Both arguments must be non-null. Every type lookup in this helper is scoped to the given
	 * project area.
	 */
	public WorkItemHelper(IWorkItemCommon workItemCommon, IProjectAreaHandle projectArea) { 
		Assert.isNotNull(workItemCommon);
		Assert.isNotNull(projectArea);
		
		fWorkItemServer = workItemCommon;
		fProjectArea = projectArea;
	}
	
	/**
	 * Method evaluates request parameters to find a valid IWorkItemType. It will handle both
	 * RTC style work item type identifiers, and OSLC style Uris, thus:
	 * 
	 * <ul>
	 *  <li>Defect</li> 
	 *   <li>/resources/MyProject/workItemTypes/Defect</li>
	 * </ul>
	 * 
	 * @param params the request parameters
	 * @return the valid IWorkItemType
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public IWorkItemType findWorkItemType(RequestParameters params) throws TeamRepositoryException, BadRequestException {
		
		// Check a work item type has been specified
		IRequestParameter typeParam = params.getParameter(RTCIdentifiers.TYPE);
		// The RTC type parameter takes precedence. The Dublin Core type is read only when the RTC
		// one is absent.
		if (typeParam == null) {
			typeParam = params.getParameter(DublinCoreIdentifiers.TYPE);
		}
		if (typeParam == null)  {
			// The missing-parameter message names only the Dublin Core type, even though either
			// parameter would satisfy the check.
			throw new BadRequestException(ResourceUtils.getMissingParameterMessage(DublinCoreIdentifiers.TYPE.toString()));
		}
		
		IPath path = ResourceUtils.getResourcePath(typeParam.getValue());
		if (path != null) {
			// Was the string a path?
			return findWorkItemTypeByPath(path);
		} else {
			// Otherwise attempt to identify the work item type by its identifier
			IWorkItemType workItemType = fWorkItemServer.findWorkItemType(fProjectArea, typeParam.getValue(), null);
			// An unknown identifier is reported as a bad request. An unresolvable path is reported
			// as item-not-found instead.
			if (workItemType == null) {
				throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemCollectionResource.TYPE_NOT_FOUND"), typeParam.getValue())); //$NON-NLS-1$
			}
			return workItemType;
		}
	}
	
	/**
	 * Resolves a type given as a resource path. Paths that do not resolve to a work item type
	 * resource throw ItemNotFoundException.
	 */
	private IWorkItemType findWorkItemTypeByPath(IPath path) throws TeamRepositoryException, BadRequestException {
		IResource resource = ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
		if (resource instanceof WorkItemTypeResource) {
			WorkItemTypeResource workItemTypeResource = (WorkItemTypeResource) resource;
			return workItemTypeResource.findWorkItemType();
		} else {
			throw new ItemNotFoundException(NLS.bind(Messages.getClientString("WorkItemCollectionResource.TYPE_NOT_FOUND"), path)); //$NON-NLS-1$
		}
	}

}
