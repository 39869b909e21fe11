package com.ibm.team.workitem.service.internal.roa.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.IWorkItemCommon;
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
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;

import org.eclipse.core.runtime.Path;

/**
 * Bundles common operations used by WorkItemResource and 
 * WorkItemCollectionResource.
 */
public class WorkItemHelper {

	/**
	 * When present, its child parameters replace the top-level parameters.
	 */
	private static final String PARAM_DEPENDENCIES = "_dependencies"; //$NON-NLS-1$
	
	/**
	 * Returns a new user permitted work item based on the attributes and service.
	 * @param workItemServer The service.
	 * @param attribute A filed attribute.
	 * @param parameters The parameters, may contain filed parameters.
	 * @return A new user permitted work item based on attribute.
	 * @throws TeamRepositoryException
	 * @throws BadRequestException
	 */
	public static IWorkItem getWorkItem(IWorkItemServer workItemServer, IAttribute attribute, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		// The parameters may carry nested dependency parameters
		RequestParameters resolvedParameters = parameters;
        if (parameters.hasParameter(PARAM_DEPENDENCIES)) {
        	IRequestParameter depParam = parameters.getParameter(PARAM_DEPENDENCIES);
        	resolvedParameters = depParam.getChildParameters();
        }
        
        // Get a work item which would result from interpreting the filed against (only the default type is used!)
        AttributeType typeAttribute = AttributeTypes.getAttributeType("type"); //$NON-NLS-1$
        // Only the default of the type attribute is used, so the item always has the project's
        // default type whatever the request names.
        String builtInTypeId = (String)typeAttribute.getDefaultValue(workItemServer.getAuditableCommon(), null, attribute, null);
        IWorkItemType builtInType = workItemServer.findWorkItemType(attribute.getProjectArea(), builtInTypeId, null);
        // The item is created with no save; updateResource runs with store false, so it stays in
        // memory.
        IWorkItem workItem = workItemServer.createWorkItem2(builtInType);
        
        // Update the work item with the resolved parameters
        WorkItemResource resource = (WorkItemResource) ResourceHandlerRegistry.getInstance().getResource(workItem);
        // The resource may be replaced by the update, so the result is kept and read from.
        resource = (WorkItemResource) resource.updateResource(resolvedParameters, false);
        
		return resource.findItem();
	}
	
    private Mapping fMapping;
    private ResourceContext fContext;
    private IWorkItemCommon fWorkItemServer;

	public WorkItemHelper(Mapping mapping, ResourceContext context, IWorkItemCommon workItemCommon) {
        fMapping = mapping;
        fContext = context;
        fWorkItemServer = workItemCommon;
	}

	/**
	 * Return the work item type based on a type param or type path or fails with a bad request.
	 * @return IWorkItemType type based on the request parameters
	 * @throws TeamRepositoryException
	 * @throws BadRequestException when the type is not found
	 */
	public IWorkItemType findWorkItemType(RequestParameters params) throws TeamRepositoryException, BadRequestException {
    	
    	Mapping mapping = getMapping();
    	
    	// Type can be a ROA type param or type path pointing to a type resource
    	IRequestParameter typeParam = params.getParameter(mapping.getExternalAttributeId("workItem", IWorkItem.TYPE_PROPERTY)); //$NON-NLS-1$
    	// A type given as a resource path is resolved on its own and needs no project area.
    	if (typeParam != null && ResourceUtils.isResourcePath(typeParam.getValue())) {
    		return findWorkItemTypeByPath(typeParam.getValue());
    	}
    	
    	// Resolve the project area from the mapped project area parameter
    	String projectAreaPropertyId = mapping.getExternalAttributeId("workItem", IWorkItem.PROJECT_AREA_PROPERTY); //$NON-NLS-1$
    	IRequestParameter projectAreaCOMParam = params.getParameter(projectAreaPropertyId);
    	// The project area is required before the type id is checked, so a request missing both
    	// reports the project area.
    	if (projectAreaCOMParam == null) {
    		throw new BadRequestException(Messages.getClientString("WorkItemCollectionResource.PROJECT_AREA_MISSING")); //$NON-NLS-1$
    	}
		// Only the id at the end of the path value is used to form the project area handle.
		IProjectAreaHandle projectArea = (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, ResourceUtils.getIdFromPath(projectAreaCOMParam.getValue()));
    	
    	if (typeParam == null) {
    		throw new BadRequestException(Messages.getClientString("WorkItemHelper.TYPE_PARAM_MISSING")); //$NON-NLS-1$
    	}
    	
    	// Translate the ROA type ID to a com value
    	String type = mapping.getInternalValue("workItem", IWorkItem.TYPE_PROPERTY, "type", typeParam.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
    	IWorkItemType workItemType = fWorkItemServer.findWorkItemType(projectArea, type, null);
    	if (workItemType == null) {
    		throw new BadRequestException(NLS.bind(Messages.getClientString("WorkItemCollectionResource.TYPE_NOT_FOUND"), type)); //$NON-NLS-1$
    	}	
    	
    	return workItemType;
	}
    
	/**
	 * Return the work item type based on the specified type path.
	 * @return IWorkItemType type
	 * @throws TeamRepositoryException
	 * @throws ItemNotFoundException when the path does not point to a type resource
	 */
    private IWorkItemType findWorkItemTypeByPath(String typePath) throws TeamRepositoryException, BadRequestException {
    	// The path is resolved with empty parameters; any resource other than a type resource is
    	// treated as not found.
    	IResource resource = ResourceHandlerRegistry.getInstance().getResource(getContext().getRepositoryURL(), new Path(typePath), RequestParameters.EMPTY);
    	if (resource instanceof WorkItemTypeResource) {
    		WorkItemTypeResource typeResource = (WorkItemTypeResource) resource;
    		return typeResource.findWorkItemType();
    	}    	
    	throw new ItemNotFoundException(NLS.bind(Messages.getClientString("WorkItemCollectionResource.TYPE_NOT_FOUND"), typePath)); //$NON-NLS-1$
    }
    
	private Mapping getMapping() {
		return fMapping;
	}

	private ResourceContext getContext() {
		return fContext;
	}
}
