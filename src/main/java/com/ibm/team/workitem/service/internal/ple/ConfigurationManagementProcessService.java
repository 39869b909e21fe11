/*
 * Answers configuration management queries about deliverables for the project area service layer.
 * Deliverables linked to an item are found by the resolver registered for the item's type in
 * DeliverableResolversRegistry, with an empty list when that type has no resolver. The other
 * public methods take a parameter object, fetch the work item server and other services through
 * the service lookup inherited from AbstractService, and return either mapped attribute names or
 * deliverables converted to ReleaseDTO arrays.
 */
package com.ibm.team.workitem.service.internal.ple;

import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.IConfigurationManagementProcessService;
import com.ibm.team.workitem.common.internal.ProcessConfigurationManager;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.util.Collections;
import java.util.List;

/**
 * Provides process-related service for configuration management
 */
public class ConfigurationManagementProcessService extends AbstractService
		implements IConfigurationManagementProcessService {

	/**
	 * Gets a list of deliverables associated with given work item or plan via given link type.
	 *  
	 * @param itemHandle handle of a work item or a plan associated with the deliverables
	 * @param linkType type of a link which defines the association
	 * @return list of deliverable handles
	 * @throws TeamRepositoryException if an error occurs
	 */
	@Override
	public List<IDeliverableHandle> getDeliverables(IItemHandle itemHandle, ILinkType linkType) throws TeamRepositoryException {
		// The resolver is chosen only by the item's type, so the same link type can be resolved
		// differently for work items and plans; the lookup can throw TeamRepositoryException when
		// loading the resolver fails.
		IDeliverableResolver resolver = DeliverableResolversRegistry.getDeliverableResolver(itemHandle.getItemType());
		if (resolver == null) {
			// An unregistered item type is not an error here: callers get an empty immutable list
			// and must not add to it.
			return Collections.emptyList();
		}
		return resolver.getDeliverables(itemHandle, linkType);
	}
	
    public String[] getMappedAttributeNames(ParamsGetMappedAttributeNames params) 
    		throws TeamRepositoryException {
    	IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
    	IProjectAreaHandle projectArea = RestUtils.getProjectArea(params.projectAreaItemId);

    	// The cast assumes the server's work item configuration is a ProcessConfigurationManager;
    	// any other implementation fails with ClassCastException.
    	final ProcessConfigurationManager manager = (ProcessConfigurationManager) workItemServer.getWorkItemConfiguration();		
		return manager.getMappedConfigurationManagementAttributeNames(getAuditableServer(), projectArea, params.linkTypeIds);
    }
    
    public ReleaseDTO[] getReleasesForConfiguration(ParamsGetReleasesForConfiguration params) 
    		throws TeamRepositoryException {
    	IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
    	
		// Deliverables come straight from the work item server's lookup by project area id and
		// configuration URI.
		List<IDeliverableHandle> deliverableHandles = workItemServer.getDeliverablesForConfiguration(
				params.projectAreaItemId, params.configurationURI);
		
		// A fresh converter is created per call with false passed to createConverter, and it turns
		// the deliverable handles into ReleaseDTO objects.
		DTOConverter dtoConverter = 
				((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(false);
		return dtoConverter.convertDeliverableList(deliverableHandles);
    }
    
    private IAuditableServer getAuditableServer() {
    	return (IAuditableServer) getService(IAuditableServer.class);
    }
    
    public ReleaseDTO[] getReleasesForIteration(
    		ParamsGetReleasesForIteration params) throws TeamRepositoryException {
    	IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
    	
		IProjectAreaHandle projectAreaHandle = RestUtils.getProjectArea(params.projectAreaItemId);
		// The iteration id string must parse as a UUID, or UUID.valueOf fails before any lookup is
		// made.
		List<IDeliverable> deliverables = IterationsHelper.findDeliverablesForIteration(projectAreaHandle, UUID.valueOf(params.iterationItemId),
				workItemServer, null );
		
		DTOConverter dtoConverter = 
				((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(false);
		return dtoConverter.convertDeliverableList(deliverables);
    }
}
