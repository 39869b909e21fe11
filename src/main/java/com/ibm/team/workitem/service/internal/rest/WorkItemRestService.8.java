package com.ibm.team.workitem.service.internal.rest;

import com.ibm.icu.text.Collator;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.IWorkItemRepositoryService;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.MailConfigDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ReleaseDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemCategoryDTO;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkItemRestService extends AbstractService implements
        IWorkItemRestService {

    

    private static class ScoredContributor {

        IContributorHandle handle;

        float score = 0.0f;

        public ScoredContributor(IContributorHandle contributor) {
            this.handle = contributor;
        }
    }

    public ContributorDTO[] getTeamMembers(ParmsGetTeamMembers parameters)
            throws TeamRepositoryException {
        
        IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parameters.projectAreaItemId);

        /*
         * Always return the unassigned contributor, plus some members.
         */
        AttributeType contributorType = AttributeTypes
                .getAttributeType("contributor"); //$NON-NLS-1$
        IContributorHandle unassigned = (IContributorHandle) contributorType
                .getNullValue(getAuditableServer(), null);
        
        ItemHandleAwareHashSet<IContributorHandle> handles = new ItemHandleAwareHashSet<IContributorHandle>();
        handles.add(unassigned);
        
        /*
         * Always add user ids that are forced
         */
        if (RestUtils.isParameterSet(parameters.forcedUserItemIds)) {
           
            for (String itemId : parameters.forcedUserItemIds) {
                
                handles.add((IContributorHandle)RestUtils.createItemHandle(IContributor.ITEM_TYPE, itemId));
            
            }
        }
        
        List<IContributor> contributors = getAuditableServer()
                .resolveAuditables(
                        new ArrayList<IContributorHandle>(getTeamMembers(
                                projectArea, handles)),
                        ItemProfile.CONTRIBUTOR_DEFAULT, null);

        
        ArrayList<ContributorDTO> dtos = new ArrayList<ContributorDTO>();
        for (IContributor contributor : contributors) {
            if (contributor != null) {
                ContributorDTO dto = createContributorDTO(contributor);
                dtos.add(dto);
            }
        }
        
        final Collator collator = Collator
            .getInstance(getLocale());
        Collections.sort(dtos, new Comparator<ContributorDTO>() {
    
            public int compare(ContributorDTO o1, ContributorDTO o2) {
                return collator.compare(o1.getName(), o2.getName());
            }
    
        });

        return dtos.toArray(new ContributorDTO[dtos.size()]);
    }

    private ContributorDTO createContributorDTO( IContributor contributor){
    	
    	ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
		contributorDTO.setName(contributor.getName());
		contributorDTO.setItemId(contributor.getItemId().getUuidValue());
		contributorDTO.setEmailAddress(contributor.getEmailAddress());
		
		return contributorDTO;
    }
    
    protected Collection<IContributorHandle> getTeamMembers(
            IProjectAreaHandle projectArea, ItemHandleAwareHashSet<IContributorHandle> forcedUsers)
            throws TeamRepositoryException {

        ItemHandleAwareHashSet<IContributorHandle> handles = new ItemHandleAwareHashSet<IContributorHandle>();

        List<ITeamArea> teamAreas = findTeamAreas(projectArea);

        int total = getTotalMembers(teamAreas);
        HashMap<UUID, ScoredContributor> scoredMap = new HashMap<UUID, ScoredContributor>(
                (int) (total / 0.75f));

        for (ITeamArea teamArea : teamAreas) {
            IContributorHandle[] members = teamArea.getMembers();
            if (members.length > 100)
                continue;
            for (IContributorHandle member : members) {
                ScoredContributor scored = scoredMap.get(member.getItemId());
                if (scored == null) {
                    scored = new ScoredContributor(member);
                    scoredMap.put(member.getItemId(), scored);
                }
                scored.score += 1f / members.length;
            }
        }

        List<ScoredContributor> scoredMembers = new ArrayList<ScoredContributor>(
                scoredMap.values());
        Collections.sort(scoredMembers, new Comparator<ScoredContributor>() {
            public int compare(ScoredContributor sc1, ScoredContributor sc2) {
                return Float.compare(sc2.score, sc1.score);
            }
        });

        int max = 50 - handles.size() - forcedUsers.size();
        
        for (int i = 0; i < Math.min(max, scoredMembers.size()); i++) {
            handles.add(scoredMembers.get(i).handle);
            /*
             * Make sure that the forcedUsers that are in the team area members are not counted twice.
             */
            if (forcedUsers.contains(scoredMembers.get(i).handle)) {
                forcedUsers.remove(scoredMembers.get(i).handle);
                max++;
            }
        }
        
        /*
         * Adds the forced users that were not present in the team area members 
         */
        handles.addAll(forcedUsers);
        
        return handles;
    }

    private int getTotalMembers(List<ITeamArea> teamAreas) {
        int total = 0;
        for (ITeamArea teamArea : teamAreas) {
            int memberCount = teamArea.getMembers().length;
            if (memberCount <= 100)
                total += memberCount;
        }
        return total;
    }

    protected List<ITeamArea> findTeamAreas(IProjectAreaHandle projectArea)
            throws TeamRepositoryException {
        IAuditableServer auditableServer = (IAuditableServer) getService(IAuditableServer.class);
        QueryIterator<ITeamAreaHandle> teamAreaIterator = WorkItemQueries
                .teamAreasByContributorAndProjectArea(auditableServer,
                        auditableServer.getUser(), projectArea);
        return auditableServer.resolveAuditablesPermissionAware(
                teamAreaIterator.toList(null), ItemProfile.TEAM_AREA_DEFAULT,
                null);
    }

    public CategoryDTO postGuessCategory(ParmsGuessCategory parms)
            throws TeamRepositoryException {
        IWorkItemRepositoryService service = (IWorkItemRepositoryService) getService(IWorkItemRepositoryService.class);
        IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parms.projectAreaItemId);
        IWorkItemHandle workItem = null;
        if (parms.workItemId != null && parms.workItemId.length() > 0) {
            workItem = (IWorkItemHandle) RestUtils.createItemHandle(
                    IWorkItem.ITEM_TYPE, parms.workItemId);
        }
        ICategoryHandle category = service.guessCategory(projectArea,
                workItem, parms.itemSummary, parms.itemContent);
        if (category == null)
            return null;

        return ((IDTOConversionService) getService(IDTOConversionService.class))
                .convertCategory(category, false);
    }

    public MailConfigDTO getContributorMailConfigDTO(ParmsGetContributorMailConfig parms)
        throws TeamRepositoryException {

        MailConfigDTO dto = RestFactory.eINSTANCE.createMailConfigDTO();

        LocalizationContext context = LocalizationContext.createUserContext(getAuditableServer(), null);
        
        MailConfigHelper.fillPresentation(context, dto);

        IContributorHandle contributorHandle = (IContributorHandle)
            IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);

        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IContributor contributor = (IContributor) service.fetchItem(contributorHandle, null);
        if( contributor.getDetails() != null )
        {
            IContributorDetails details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);
        
            boolean result = MailConfigHelper.fillMailConfiguration(dto, details );
            if( ! result )
            {
                MailConfigHelper.fillDefaultMailConfiguration(dto);
            }
        }
        else
        {
            MailConfigHelper.fillDefaultMailConfiguration(dto);
        }
        
        return dto;
    }
    
    public void postContributorMailConfig(ParmsPostContributorMailConfig parms)
        throws TeamRepositoryException {

        IContributorHandle contributorHandle = (IContributorHandle)
            IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
        
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor) service.fetchItem(contributorHandle, null);

        IContributorDetails details;
        
        if( contributor.getDetails() != null )
        {
            details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);
        }
        else
        {
            details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
        }
        details = (IContributorDetails) details.getWorkingCopy();
        try
        {
            JSONObject json = JSONObject.parse(new StringReader(parms.configuration));
            MailConfigHelper.saveMailConfiguration(details, json);
            IContributorService contributorService = (IContributorService) getService(IContributorService.class);
            contributorService.setContributorDetails(contributor, details);
        }
        catch (IOException e)
        {
            throw new TeamRepositoryException(e, Messages.getString("WorkItemRestService.ERROR_SAVE_MAILCONFIG")); //$NON-NLS-1$
        }
    }
    
    public ReleaseDTO[] getReleases(ParmsGetReleases parms)
        throws TeamRepositoryException {

        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        
        IProjectAreaHandle projectArea = RestUtils
            .getProjectArea(parms.projectAreaItemId);

        List<IDeliverable> deliverables = (List<IDeliverable>) wiServer.findDeliverablesByProjectArea(
            projectArea, 
            parms.includeArchived,
            IDeliverable.FULL_PROFILE, 
            null);

        List<ReleaseDTO> dtos = new ArrayList<ReleaseDTO>();

        for(IDeliverable deliverable: deliverables)
        {
            ReleaseDTO releaseDTO = RestFactory.eINSTANCE.createReleaseDTO();
            
            releaseDTO.setItemId(deliverable.getItemId().getUuidValue());
            if( deliverable.getName() != null )
            {
                releaseDTO.setName(deliverable.getName());
            }
            if( deliverable.getCreationDate() != null )
            {
                releaseDTO.setCreationDate(deliverable.getCreationDate().getTime());
            }
            if( deliverable.getHTMLDescription() != null )
            {
                releaseDTO.setDescription(deliverable.getHTMLDescription().getXMLText());
            }
            if( deliverable.getIteration() != null )
            {
                DTOConverter dtoConverter = ((IDTOConversionService) getService(IDTOConversionService.class)).createConverter(false);
                releaseDTO.setIteration(dtoConverter.convertIteration(deliverable.getIteration(), false));
            }
            ILink configurationLink = wiServer.getConfigurationManagementLinkForRelease(deliverable);
            if (configurationLink != null)
                {
                    IReference gcReference = configurationLink.getTargetRef();
                    releaseDTO.setConfigurationURI(gcReference.createURI().toString());
                }
            releaseDTO.setIsArchived(deliverable.isArchived());
            releaseDTO.setIsFiltered(deliverable.isFiltered());
            if( deliverable.getArtifact() != null )
            {
                IItemHandle artifact = deliverable.getArtifact();
                Location itemLocation = Location.itemLocation(artifact, getRequestRepositoryURL());

                releaseDTO.setArtifactUri(itemLocation.toString());
            }
            releaseDTO.setSequenceValue(((Deliverable) deliverable).getSequenceValue());
			dtos.add(releaseDTO);
				
        }
        return dtos.toArray(new ReleaseDTO[dtos.size()]);
    }
    
    public void postReleases(ParmsPostReleases parms)
        throws TeamRepositoryException {
        try
        {
            IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
            
            IProjectAreaHandle projectArea = RestUtils
                .getProjectArea(parms.projectAreaItemId);
        
            List<IDeliverable> deliverablesForSaving = new ArrayList<IDeliverable>();
            
            /*
             * Following retrieves deliverables from project (that include hidden deliverables of course) and stores them in a map
             * This map contains uuid->name entries.
             */
            
            Map<String, String> existingDeliverableNames = new HashMap<String, String>();
            
            
            List<IDeliverable> deliverables = (List<IDeliverable>) wiServer.findDeliverablesByProjectArea(
                projectArea, 
                true,
                IDeliverable.SMALL_PROFILE, 
                null);

            for( IDeliverable deliverable : deliverables )
            {
                existingDeliverableNames.put(deliverable.getItemId().getUuidValue(), deliverable.getName());
            }
            
            /*
             * Now process releases passed in the parms
             */
            
            JSONArray releases = (JSONArray)JSONArray.parse(new StringReader(parms.releases));
            
            for (int i = 0; i < releases.size(); i++) 
            {
                String property = null;

                JSONObject release = (JSONObject)releases.get(i);
                
                String name = RestUtils.getString(release, "name"); //$NON-NLS-1$
                String itemId = RestUtils.getString(release, "itemId"); //$NON-NLS-1$
                boolean isModified = Boolean.valueOf(RestUtils.getString(release, "isModified")); //$NON-NLS-1$

                /**
                 * 1. If a release with the given name already exists in project and if there was no item id specified or there was an item id specified but with a different name, disallow it
                 * 1a. If a release with the given name already exists in project and if item id specified is same but with a modified name, disallow it
                 * 2. If no name is specified, disallow it.
                 * 3. If no item id is specified or is specified but there was a modification, update other attributes from request
                 */

                if (existingDeliverableNames.containsValue(name)
                        && (itemId == null || ((name != null) && 
                               !existingDeliverableNames.get(itemId).equals(name))))
                {
                    throw new TeamRepositoryException(
                        NLS.bind(
                            Messages.getClientString("WorkItemRestService.RELEASE_EXISTS_ERROR"), //$NON-NLS-1$
                            name, new Object[0]));
                }
                // Missing release name error
                if (name == null || name.trim().length()==0)
                {
                    throw new TeamRepositoryException(
                        Messages.getClientString("WorkItemRestService.MISSING_RELEASE_NAME")); //$NON-NLS-1$
                }
                
                IDeliverable deliverable;
                
                if (itemId != null)
                { // We have an existing deliverable, update attributes                    
                    IDeliverableHandle deliverableHandle = (IDeliverableHandle) RestUtils.createItemHandle(IDeliverable.ITEM_TYPE, itemId);

                    deliverable = (IDeliverable)((IDeliverable)wiServer.getAuditableServer().resolveAuditable(deliverableHandle, IDeliverable.FULL_PROFILE, null)).getWorkingCopy();
                    
                    if( isModified == true)
                    {
                        deliverable.setName(name.trim());
                    }
                }
                else
                {
                    deliverable = wiServer.createDeliverable(projectArea, name, null);
                    
                    existingDeliverableNames.put(deliverable.getItemId().getUuidValue(), deliverable.getName());
                }

                if (itemId == null || isModified == true)
                {
                    if( ( property = RestUtils.getString(release, "description")) != null )
                    {
                        deliverable.setHTMLDescription(XMLString.createFromXMLText(property.trim()));
                    }
                    
                    String creationDate = RestUtils.getString(release, "creationDate"); //$NON-NLS-1$
                    if (creationDate != null && creationDate.length() > 0) 
                    {
                        long parseLong = Long.parseLong(creationDate);
                        if (parseLong > 0) 
                        {
                             deliverable.setCreationDate(new Timestamp(parseLong));
                        }
                        else 
                        {
                             deliverable.setCreationDate(null);
                        }
                    }
                    else 
                    {
                    	deliverable.setCreationDate(null);
                    }
                    
                    deliverable.setFiltered(Boolean.valueOf(RestUtils.getString(release, "isFiltered"))); //$NON-NLS-1$
                    deliverable.setArchived(Boolean.valueOf(RestUtils.getString(release, "isArchived"))); //$NON-NLS-1$

                    JSONObject iterationObject = (JSONObject) release.get("iteration"); //$NON-NLS-1$
                    if (iterationObject != null)
                    {
                        String interationItemId  = RestUtils.getString(iterationObject, "id" );
                        IIterationHandle iterationHandle = (IIterationHandle) getItemHandle(IIteration.ITEM_TYPE, interationItemId);
                        deliverable.setIteration(iterationHandle);
                    }
                    else
                    {
                        deliverable.setIteration(null);
                    }

                    /*
                     * Take care of configuration link
                     */
                    ILink existingLink = wiServer.getConfigurationManagementLinkForRelease(deliverable);
                    String configurationURI = RestUtils.getString(release, "configurationURI"); //$NON-NLS-1$
                    
                    if (configurationURI != null)
                    {
                        boolean isConfigurationLinkChanged = true;
                        if (existingLink != null)
                        {
                        	String currentLinkURI = existingLink.getTargetRef().createURI().toString();
                        	isConfigurationLinkChanged = !(currentLinkURI.equals(configurationURI));
                            if (isConfigurationLinkChanged)
                            {
                                getLinkServiceLibrary().deleteLink(existingLink);
                            }
                        }
                        if (isConfigurationLinkChanged) {
                            IReference source = getLinkServiceLibrary().referenceFactory().createReferenceToItem(deliverable);                    
                            IReference target = getLinkServiceLibrary().referenceFactory().createReferenceFromURI(URI.create(configurationURI));
                            ILink link = getLinkServiceLibrary().createLink("com.ibm.team.workitem.linktype.contributesToConfiguration", source, target); //$NON-NLS-1$
                            getLinkServiceLibrary().saveLink(link);
                        }
                    }
                    else
                    {
                        if (existingLink != null)
                        {
                            getLinkServiceLibrary().deleteLink(existingLink);
                        }
                    }
                }
                
                if( ( property = RestUtils.getString(release, "sequenceValue")) != null && property.trim().length() > 0 )
                {
                	((Deliverable)deliverable).setSequenceValue(Integer.valueOf(property.trim()));
                }
                
                deliverablesForSaving.add(deliverable);
            }
            
            wiServer.saveDeliverables(deliverablesForSaving, null);
            
        }
        catch ( IOException e )
        {
        	throw new TeamRepositoryException(e);
        }
        catch (NumberFormatException e) {
        	throw new TeamRepositoryException(e);
        }
    	
    }
    
    public int getAttachmentsCount(ParmsGetAttachmentsCount parms)
        throws TeamRepositoryException {

        RestUtils.checkParameter(parms.workItemId);

        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);

        /*
         * Resolve the work item
         */
        IWorkItemHandle workItemHandle = (IWorkItemHandle) RestUtils.createItemHandle(
            IWorkItem.ITEM_TYPE, parms.workItemId );
        IWorkItemReferences references = wiServer.resolveWorkItemReferences(workItemHandle, null);
        List<IReference> attachments = references.getReferences(WorkItemEndPoints.ATTACHMENT);
        
        return attachments.size();
    }


    public boolean getSkipScreenCaptureInfoDialog( ) throws TeamRepositoryException
    {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor contributor = (IContributor) service.fetchItem(getAuthenticatedContributor(), null);
        if( contributor.getDetails() != null )
        {
            IContributorDetails details = (IContributorDetails) service.fetchItem(contributor.getDetails(), null);

            return details.getBooleanExtension( "com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService.SkipScreenCaptureInfoDialog" );
        }

        return false;        
    }
    
    public WorkItemCategoryDTO[] getWorkItemCategories(ParmsGetWorkItemCategories parms)
        throws TeamRepositoryException {

        IWorkItemServer wiServer = (IWorkItemServer) getService(IWorkItemServer.class);
        
        IProjectAreaHandle projectArea = RestUtils
            .getProjectArea(parms.projectAreaItemId);

        List<ICategory> categories = ((WorkItemCommon)getWorkItemServer()).findAllCategories(projectArea, ICategory.FULL_PROFILE, null);
        List<WorkItemCategoryDTO> dtos = new ArrayList<WorkItemCategoryDTO>();
        
        for ( ICategory category: categories)
        {
            WorkItemCategoryDTO categoryDTO = RestFactory.eINSTANCE.createWorkItemCategoryDTO();
            categoryDTO.setItemId(category.getItemId().getUuidValue());
            categoryDTO.setCategoryId(category.getCategoryId().getInternalRepresentation().toString());
            
            if( category.getHTMLDescription() != null )
            {
                categoryDTO.setDescription(category.getHTMLDescription().getXMLText());
            }
            categoryDTO.setIsArchived(category.isArchived());
            categoryDTO.setIsFiltered(category.isFiltered());
            categoryDTO.setIsReadAccessEnabled( category.isReadAccessEnabled() );
            categoryDTO.setIsDefault(category.isDefaultCategory());
            if( category.getName() != null )
            {
                categoryDTO.setName(category.getName());
            }
            if( category.getDefaultTeamArea() != null )
            {
                String teamArea = ((ITeamArea)wiServer.getAuditableCommon().resolveAuditable( category.getDefaultTeamArea(), ItemProfile.TEAM_AREA_DEFAULT, null )).getItemId().getUuidValue();
                categoryDTO.setDefaultTeamArea(teamArea);
            }
            List<ITeamAreaHandle> associatedTeams = category.getAssociatedTeamAreas();
            if( associatedTeams != null )
            {
                for( ITeamAreaHandle teamArea : associatedTeams )
                {
                    categoryDTO.getAssociatedTeamAreas().add(teamArea.getItemId().getUuidValue());
                }
            }
            dtos.add(categoryDTO);
        }
        
    
        return dtos.toArray(new WorkItemCategoryDTO[dtos.size()]);        
    }

}
