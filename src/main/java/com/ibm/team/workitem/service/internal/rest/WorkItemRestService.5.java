package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.internal.rest.dto.PickerDescriptionDTO;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformation;
import com.ibm.team.calm.foundation.common.linking.CALMLinkTypeInformationRegistry;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.PickerType;
import com.ibm.team.calm.foundation.common.linking.OSLCResourceDescription.ServiceDocument;
import com.ibm.team.calm.foundation.common.linking.PickerDescription;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.TypeAttributeType;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.ProcessNatureSupport;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.workflow.WorkflowManager;
import com.ibm.team.workitem.common.model.AttributeIdentifiers;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApprovalState;
import com.ibm.team.workitem.common.model.IApprovalType;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.common.workflow.IWorkflowAction;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.resources.ServiceProviderResource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.NullProgressMonitor;

public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    /**
     * Get the values for the attribute.
     *     
     * @param projectArea the project area
     * @param workItem if present, the query will consider which values
     *          have been made accessible to the current work item
     * @param identifier the attribute identifier to query
     * @param currentStateId if present, the query will filter the values
     *          by the values possible from the given state
     * @param actionId if given, the query will filter the state
     *          or resolution values possible by the given action id
     * @param allTypes if a type attribute is queried, force the
     *          return of the entire set, regardless of category
     * @param absoluteURIs if true computes absolute uris. Otherwise relative and nicer looking 
     *          URLs will be used
     * @return the set of values
     */
    private UIItemDTO[] getValues(IProjectAreaHandle projectArea,
            IWorkItem workItem,
            String identifier,
            Identifier<IState> currentStateId,
            Identifier<IWorkflowAction> actionId,
            boolean allTypes,
            boolean absoluteURIs,
            boolean includeArchived,
            boolean includeAllQueryableValues)
            throws TeamRepositoryException {
        IWorkflowInfo info = null;
        
        if(workItem != null) { //only need the workflow info if we are going to use it
            info = getWorkItemServer().findWorkflowInfo(workItem, null);
        }
        
        UIItemConverter converter = createUIItemConverter(info);
        if ("actionValues".equals(identifier)) { //$NON-NLS-1$
            if(info != null) {
                return converter.convertActionsToDTOs(info, currentStateId, true, absoluteURIs);
            } else {
                return new UIItemDTO[0];
            }
        }

        IAttribute attribute = getWorkItemServer().findAttribute(projectArea, identifier, null);
        
        // check if identifier maybe built-in, if so it is fine to not have found the attribute
        // as this is an attribute that is known to not be supported by projects
        if (attribute == null) {
        	if(! AttributeIdentifiers.BUILT_IN_3_0.contains(identifier)) {
        		String messagePattern = Messages.getClientString("WorkItemRestService.PATTERN_UNKNOWN_ATTRIBUTE"); //$NON-NLS-1$
        		String logString = NLS.bind(messagePattern,identifier);
	            getLog().warn(logString);
        	}
            return new UIItemDTO[0];
        }
        
        //the special workflow identifiers are being overridden by the workflow info when it's available
        Object[] values = new Object[0];
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            if(info == null) {
                return getAllWorkflowItems(attribute, absoluteURIs);
            }
            values = info.getAllStateIds();
        } else if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            if(info == null) {
                return getAllWorkflowItems(attribute, absoluteURIs);
            }
            if (actionId != null) {
                values = info.getResolutionIds(actionId);
            } else if (currentStateId != null) {
                values = info.getStateResolutionIds(currentStateId);
            } else { // allStates
                values = info.getAllResolutionIds();
            }
        } else if (IWorkItem.TYPE_PROPERTY.equals(attribute.getIdentifier()) && allTypes) {
            values = TypeAttributeType.findWorkItemTypes(getAuditableServer(), projectArea, null);
        } else {
            if ("interval".equals(attribute.getAttributeType())) { //$NON-NLS-1$
                List<IIteration> iterations;     
                if(includeAllQueryableValues) {
                    iterations = IterationsHelper.findAllIterations(getAuditableServer(), projectArea,
                            ItemProfile.ITERATION_DEFAULT, includeArchived, null);
                } else {
                    iterations = IterationsHelper.findIterations(getAuditableServer(), projectArea,
                            ItemProfile.ITERATION_DEFAULT, includeArchived, null);
                }

                if (!iterations.contains(null)) {
                    iterations.add(null);
                }
                values = iterations.toArray();
                if(WorkItem.TARGET_PROPERTY.equals(attribute.getIdentifier()) && !includeAllQueryableValues) {
                    return converter.convertPlannedForIterations(workItem, attribute.getProjectArea(), values);
                } else {
                    return converter.convertIterations(attribute.getProjectArea(), values, values.length);
                }
            }
            
            values = attribute.getValueSet(getAuditableServer(), workItem, includeArchived, null);
            if (values == null) {
                values = new Object[0];
            }
        }
        
        if("deliverable".equals(attribute.getAttributeType()) && null != values) { //$NON-NLS-1$
            //add null to deliverables (iterations are handled above)
            Object[] nullValueIncluded = new Object[values.length + 1];
            System.arraycopy(values, 0, nullValueIncluded, 1, values.length);
            nullValueIncluded[0] = null;
            values = nullValueIncluded;
        }
        if (IWorkItem.OWNER_PROPERTY.equals(identifier) && null != values) {
            List<IContributorHandle> handles = new ArrayList<IContributorHandle>(values.length);
            List<IContributor> candidates = new ArrayList<IContributor>(values.length);
            for(Object val: values) {
                if(val instanceof IContributor) {
                    candidates.add((IContributor) val);
                } else if(val instanceof IContributorHandle) {
                    handles.add((IContributorHandle) val);
                }
            }
            if(!handles.isEmpty()) {
                candidates.addAll(getAuditableServer().resolveAuditables(handles, 
                                            ItemProfile.CONTRIBUTOR_DEFAULT, null));
            }
            List<IContributor> owners = new ArrayList<IContributor>(candidates.size());
            for(IContributor candidate: candidates) {
                if(candidate != null && !candidate.isArchived()) {
                    owners.add(candidate);
                }
            }
            values = owners.toArray();
        }
        
        //sort output
        // special case: do not sort enumerations, types, strings and resolutions as they keep their given order
        boolean sort = !AttributeTypes.isEnumerationAttributeType(attribute.getAttributeType()) && 
                !"type".equals(attribute.getAttributeType()) && //$NON-NLS-1$
                !AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType()) &&
                !AttributeTypes.STRING_TYPES.contains(attribute.getAttributeType()) &&
                !"stringList".equals(attribute.getAttributeType()) && //$NON-NLS-1$
                !IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier());
        
        return converter.convertToDTOs(attribute, values, sort, absoluteURIs);
    }

    private UIItemDTO[] getAllWorkflowItems(IAttribute attribute, boolean absoluteURIs) throws TeamRepositoryException {
        IWorkItemServer workItemClient = getWorkItemServer();
        IProjectAreaHandle projectArea = attribute.getProjectArea();
        //get the set of categories first
        Set<String> typeCategories = new HashSet<String>();
        List<IWorkItemType> wiTypes = workItemClient.findWorkItemTypes(projectArea, null);
        for (IWorkItemType workItemType : wiTypes) {
            typeCategories.add(workItemType.getCategory());
        }
        
        //now get the matching workflows
        List<IWorkflowInfo> wfInfos = new ArrayList<IWorkflowInfo>();
        WorkflowManager wfManager = (WorkflowManager)workItemClient.getWorkflowManager();
        //now for each  we need to get the workflow
        Set<String> workflowIds = new HashSet<String>();
        for (String typeCategory : typeCategories) {
            String newWorkflowId = wfManager.getWorkflowIdForCategory(projectArea, typeCategory, false, null);
            workflowIds.add(newWorkflowId);
        }
        
        for (String workflowId : workflowIds) {
            if(workflowId != null) {
                IWorkflowInfo workflow = wfManager.getWorkflowInfo(projectArea, workflowId, true, null);
                if(workflow != null) {
                    wfInfos.add(workflow);
                }
            }
        }
        
        //now get all the possible values
        Map<String, UIItemDTO> workflowItemsMap = new HashMap<String, UIItemDTO>();
        List<UIItemDTO> workflowItems = new ArrayList<UIItemDTO>();
        for (IWorkflowInfo workflow : wfInfos) {
            Object[] values = getWorkflowValues(workflow, attribute);
            UIItemConverter converter = createUIItemConverter(workflow);
            for (UIItemDTO itemDTO : converter.convertToDTOs(attribute, values, false, absoluteURIs)) {
                itemDTO.setName(workflow.getName());
                if (workflowItemsMap.containsKey(itemDTO.getId())) {
                    UIItemDTO uiItemDto = workflowItemsMap.get(itemDTO.getId());
                    if ((uiItemDto.getLabel().equals(itemDTO.getLabel()))) {
                        uiItemDto.setName(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                uiItemDto.getName(), workflow.getName()));
                    } else { // the labels are different so we have to merge the
                             // WF state name into the label and we cannot be guarenteed that it will remain
                             // unique, but that's ok
                        uiItemDto.setLabel(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                itemDTO.getLabel(), uiItemDto.getLabel()));
                        uiItemDto.setName(NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_STATE_DECORATIVE_NAME"),
                                workflow.getName(), uiItemDto.getName()));
                        workflowItemsMap.put(itemDTO.getId(), uiItemDto);
                    }
                } else {
                    workflowItemsMap.put(itemDTO.getId(), itemDTO);
                }
            }
        }
        workflowItems.addAll(workflowItemsMap.values());
        sort(workflowItems);
        for (Iterator<UIItemDTO> it = workflowItems.iterator(); it.hasNext();) {
            UIItemDTO item = it.next();
            String decoratedLabel = NLS.bind(Messages.getClientString("WorkItemRestService.WORKFLOW_DECORATION"),
                    item.getLabel(), item.getName());
            item.setLabel(decoratedLabel);
            item.setName(""); //$NON-NLS-1$
        }
        return workflowItems.toArray(new UIItemDTO[workflowItems.size()]);
    }

    private void sort(List<UIItemDTO> workflowInfos) {
        final Collator collator = Collator.getInstance();
        Collections.sort(workflowInfos, new Comparator<UIItemDTO>() {
            @Override
            public int compare(UIItemDTO o1, UIItemDTO o2) {
                return collator.compare(o1.getLabel(), o2.getLabel());
            }
        });
    }

    private Object[] getWorkflowValues(IWorkflowInfo workflow, IAttribute attribute) {
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            return workflow.getAllStateIds();
        }
        if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            return workflow.getAllResolutionIds();
        }

        return new Object[0];
    }

    /**
     * {@inheritDoc}
     */
    public UIItemDTO[] getApprovalStates(ParmsApprovals parms) {
        ArrayList<UIItemDTO> result = new ArrayList<UIItemDTO>();
        
        UIItemConverter converter = createUIItemConverter(null);
        boolean absoluteURIs = RestUtils.isTrue(parms.absoluteURIs);
        
        for (IApprovalState state : WorkItemApprovals.getStates()) {
            UIItemDTO dto = converter.convertApprovalStateToDTO(state, absoluteURIs, LocalizationContext.createCustomContext(getLocale()));
            result.add(dto);
        }
        return result.toArray(new UIItemDTO[result.size()]);
    }
    
    /**
     * {@inheritDoc}
     */
    public UIItemDTO[] getApprovalTypes(ParmsApprovals parms) {
        ArrayList<UIItemDTO> result = new ArrayList<UIItemDTO>();
        
        UIItemConverter converter = createUIItemConverter(null);
        boolean absoluteURIs = RestUtils.isTrue(parms.absoluteURIs);
        
        for (IApprovalType type : WorkItemApprovals.getTypes()) {
            UIItemDTO dto = converter.convertApprovalTypeToDTO(type, absoluteURIs, LocalizationContext.createCustomContext(getLocale()));
            result.add(dto);
        }
        
        return result.toArray(new UIItemDTO[result.size()]);
    }    
    
    public LinkTypeDTO[] getLinkTypesForProject(ParmsGetLinkTypes params) throws TeamRepositoryException {
        List<LinkTypeDTO> linkTypes = new ArrayList<LinkTypeDTO>();
        Collection<ILinkType> links = ILinkTypeRegistry.INSTANCE.allEntries();
        
        IProjectLinkingContext linkingContext = null;
        ProcessNatureSupport support = null;
        if (params != null) {
            if (params.projectAreaItemId == null) {
                throw new IllegalArgumentException("projectAreaItemId must be set");
            }
            IProjectAreaHandle pah = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectAreaItemId), null);
            linkingContext = new ProjectLinkingContext(pah, (IRepositoryItemService) getService(IRepositoryItemService.class));
            support = new ProcessNatureSupport(pah, getAuditableServer());
            support.initialize(new NullProgressMonitor());
        }

        DTOConverter converter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(params != null && RestUtils.isTrue(params.absoluteURIs));
        for(ILinkType linkType: links) {
            if (support == null || !support.filters(linkType)) {
                IEndPointDescriptor source = linkType.getSourceEndPointDescriptor();
                IEndPointDescriptor target = linkType.getTargetEndPointDescriptor();
                if(isSupported(source)) {
                    LinkTypeDTO dto = converter.convertLinkType(target, linkingContext);
                    linkTypes.add(dto);
                }
                if(!WorkItemLinkTypes.isSymmetric(source)) { //in case it has a different source and target name
                    if(isSupported(target)) {
                        LinkTypeDTO dto = converter.convertLinkType(source, linkingContext);
                        linkTypes.add(dto);
                    }
                }
            }
        }
        return linkTypes.toArray(new LinkTypeDTO[linkTypes.size()]);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.common.internal.rest.IWorkItemRestService#getLinkTypes()
     */
    public LinkTypeDTO[] getLinkTypes() throws TeamRepositoryException {
        return getLinkTypesForProject(null);
    }

    private boolean isSupported(IEndPointDescriptor source) {
        return source.getReferencedItemType() == IWorkItem.ITEM_TYPE ||
               source.getReferencedItemType() == IDeliverable.ITEM_TYPE;
    }
    
    public PickerDescriptionDTO getPickerDescription(ParmsGetPickerDescription params) throws TeamRepositoryException {
        for (PickerDescriptionDTO dto : getDialogDescriptions(params)) {
            if (PickerType.SELECTION.name().equals(dto.getPickerType())) {
                return dto;
            }
        }
        return null;
    }
    
    public PickerDescriptionDTO[] getDialogDescriptions(ParmsGetPickerDescription params) throws TeamRepositoryException {
        
        List<PickerDescriptionDTO> descriptionDTOs = new ArrayList<PickerDescriptionDTO>();

        /* Calculate the service document location if one was not specified */
        String serviceDocumentLocation = params.serviceDocumentLocation;
        if (serviceDocumentLocation == null) {
            try {
                /* Try to get the service document for the canonical (hidden) project area context */
                IProjectAreaHandle projectArea = RestUtils.getProjectArea(params.projectAreaItemId); 
                IPath path = ServiceProviderResource.createPath(projectArea);
                ServiceProviderResource resource = (ServiceProviderResource)ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);  
                String repositoryBaseURL = getRequestRepositoryURL();  
                serviceDocumentLocation = ResourceUtils.getResourceURI(repositoryBaseURL, resource).toString();
            } catch (BadRequestException e) {
                WorkItemServicePlugin.getDefault().log(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT"), e); //$NON-NLS-1$
                throw new TeamRepositoryException(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT") + '\n' + e.getMessage(), e);
            }
        }
        CALMLinkTypeInformation link = CALMLinkTypeInformationRegistry.getLinkTypeInformation(params.workItemLinkTypeId);
        if (link == null) {
            throw new IllegalArgumentException("The workItemLinkTypeId is not a valid link type id");
        }
        IHttpService httpService = (IHttpService) getService(IHttpService.class);
        IHttpClient httpAccess = httpService.getHttpClient(true); 
        try {
            OSLCResourceDescription resourceDescription = link.getTargetResourceDescription();
            if (resourceDescription == null) {
                throw new IllegalArgumentException(NLS.bind("No OSLC service descriptor defined for {0}", link.getItemLinkTypeId()));
            }
            ServiceDocument serviceDocument = resourceDescription.loadServiceDocument(serviceDocumentLocation, httpAccess);
            List<PickerDescription> pickerDescriptions = serviceDocument.getPickerDescriptions(PickerType.SELECTION, link);
            for (PickerDescription description : pickerDescriptions) {
                descriptionDTOs.add(convertPickerDescription(description));
            }
            List<PickerDescription> creationDialogDescriptions = serviceDocument.getPickerDescriptions(PickerType.CREATION, link);
            for (PickerDescription description : creationDialogDescriptions) {
                descriptionDTOs.add(convertPickerDescription(description));
            }
        } catch (NotLoggedInException e) {
            throw e;
        } catch (TeamRepositoryException e) {
            WorkItemServicePlugin.getDefault().log(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT"), e); //$NON-NLS-1$
            throw new TeamRepositoryException(Messages.getString("WorkItemRestService.ERROR_PROBLEM_ACQUIRING_SERVICE_DOCUMENT") + '\n' + e.getMessage(),e);
        } 
        return descriptionDTOs.toArray(new PickerDescriptionDTO[descriptionDTOs.size()]);
    }
    
    @Deprecated
    private PickerDescriptionDTO convertPickerDescription(PickerDescription pickerDescription) {
        PickerDescriptionDTO dto = com.ibm.team.calm.foundation.common.internal.rest.dto.RestFactory.eINSTANCE.createPickerDescriptionDTO();
        dto.setTitle(pickerDescription.getTitle());
        dto.setUrl(pickerDescription.getPickerURL());
        dto.setHeightHint(pickerDescription.getHeightHintString());
        dto.setWidthHint(pickerDescription.getWidthHintString());
        dto.setNamespace(pickerDescription.getResultNamespace());
        dto.setPickerType(pickerDescription.getPickerType().name());
        return dto;
    }
    
    public UIItemDTO[] getEnumerationValues(ParmsGetEnumerationValues parms) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parms.projectAreaItemId); 
        RestUtils.checkParameter(parms.enumerationId);
        IEnumeration<?> enumeration = ((WorkItemCommon)getWorkItemServer()).internalResolveEnumeration(projectArea, parms.enumerationId, null);
        DTOConverter converter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(RestUtils.isTrue(parms.absoluteURIs));
        ArrayList<UIItemDTO> literals = new ArrayList<UIItemDTO>();
        for(Object literal: enumeration.getEnumerationLiterals(parms.includeArchived == null || RestUtils.isTrue(parms.includeArchived))) {
            UIItemDTO literalDTO = converter.convertGeneric(literal, IDTOConversionService.NORMAL_LABELS, false);
            if (literalDTO != null) {
                literals.add(literalDTO);
            }
        }
        return literals.toArray(new UIItemDTO[literals.size()]);
    }
    
}
