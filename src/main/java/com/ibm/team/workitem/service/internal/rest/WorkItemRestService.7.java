package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.SafeSimpleDataFormat;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.web.rest.dto.ApprovalDescriptorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemLinkDTO;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

public class WorkItemRestService extends AbstractService implements IWorkItemRestService {

    /**
     * Falls back to the first type of the project area when the identifier is null or unknown; the
     * assertion fails when the area defines no types.
     */
    private IWorkItem createWorkItem(IProjectAreaHandle projectAreaHandle, String typeIdentifier) throws TeamRepositoryException {
        IWorkItemServer workItemServer = getWorkItemServer();
        IWorkItemType workItemType = null;
        if(typeIdentifier != null)
            workItemType = workItemServer.findWorkItemType(projectAreaHandle, typeIdentifier, null);
        if(workItemType == null){
            List<IWorkItemType> workItemTypes = workItemServer.findWorkItemTypes(projectAreaHandle, null);
            Assert.isTrue(workItemTypes.isEmpty() == false);
            workItemType = workItemTypes.get(0);
        }
        return workItemServer.createWorkItem2(workItemType);
    }

    private IWorkItemServer getWorkItemServer() {
        return (IWorkItemServer)((IAuditableServer)getService(IAuditableServer.class)).getPeer(IWorkItemServer.class);
    }

    private IAuditableServer getAuditableServer() {
        return getWorkItemServer().getAuditableServer();
    }

    /**
     * Returns null for a null or empty UUID string instead of building a handle.
     */
    private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        if(uuidValue != null && uuidValue.length() != 0) {
            UUID itemId = UUID.valueOf(uuidValue);
            return itemType.createItemHandle(itemId, null);
        } else {
            return null;
        }
    }

    /**
     * Builds the REST view of one work item. Every contributor reference goes through one shared
     * map, so repeated people cost one fetch each.
     */
    private WorkItemDTO createWorkItemDTOFromWorkItem(WorkItem workItem, boolean absoluteURIs) throws TeamRepositoryException {
        WorkItemDTO workItemDTO = RestFactory.eINSTANCE.createWorkItemDTO();
        workItemDTO.setItemId(workItem.getItemId().getUuidValue());
        // A work item may have no state id; the DTO then holds null.
        String stateId = workItem.getStateId() != null ? workItem.getStateId().getUuidValue() : null;
        workItemDTO.setStateId(stateId);
        workItemDTO.setId(workItem.getId());
        workItemDTO.setSummary(workItem.getHTMLSummary().getPlainText());
        workItemDTO.setDescription(workItem.getHTMLDescription().getPlainText());
        IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workItem, null);
        UIItemConverter converter = createUIItemConverter(info);
        workItemDTO.setState(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.STATE_PROPERTY, workItem.getState2(), absoluteURIs));
        workItemDTO.setResolution(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.RESOLUTION_PROPERTY, workItem.getResolution2(), absoluteURIs));
        workItemDTO.setProjectArea(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.PROJECT_AREA_PROPERTY, workItem.getProjectArea(), absoluteURIs));
        workItemDTO.setWorkItemType(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.TYPE_PROPERTY, workItem.getWorkItemType(), absoluteURIs));
        workItemDTO.setSeverity(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.SEVERITY_PROPERTY, workItem.getSeverity(), absoluteURIs));
        workItemDTO.setCreationDate(workItem.getCreationDate());
        Map<String, ContributorDTO> contribDTOMap = new HashMap<String, ContributorDTO>();
        workItemDTO.setCreator(getContributor(workItem.getCreator(), contribDTOMap));
        workItemDTO.setFoundIn(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.FOUND_IN_PROPERTY, workItem.getFoundIn(), absoluteURIs));
        workItemDTO.setCategory(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.CATEGORY_PROPERTY, workItem.getCategory(), absoluteURIs));
        workItemDTO.setTags(workItem.getTags());
        workItemDTO.setOwner(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.OWNER_PROPERTY, workItem.getOwner(), absoluteURIs));
        workItemDTO.setPriority(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.PRIORITY_PROPERTY, workItem.getPriority(), absoluteURIs));
        workItemDTO.setTarget(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.TARGET_PROPERTY, workItem.getTarget(), absoluteURIs));
        workItemDTO.setDuration(workItem.getDuration());
        workItemDTO.setCorrectedEstimate(workItem.getCorrectedEstimate());
        workItemDTO.setTimeSpent(workItem.getTimeSpent());
        workItemDTO.setDueDate(workItem.getDueDate());
        workItemDTO.setResolver(getUIItemDTO(converter, workItem.getProjectArea(), IWorkItem.RESOLVER_PROPERTY, workItem.getResolver(), absoluteURIs));
        workItemDTO.setResolutionDate(workItem.getResolutionDate());
        IComment comments[] = workItem.getComments().getContents();
        for(int i = 0; i < comments.length; i++)
            workItemDTO.getComments().add(getCommentDTO(comments[i], contribDTOMap));

        IContributorHandle contributorHandles[] = workItem.getSubscriptions().getContents();
        for(int i = 0; i < contributorHandles.length; i++)
            workItemDTO.getSubscriptions().add(getContributor(contributorHandles[i], contribDTOMap));

        IWorkItemReferences references = getWorkItemServer().resolveWorkItemReferences(workItem, null);
        List<IEndPointDescriptor> refTypes = references.getTypes();
        // Link types with no references are left out, so the DTO lists only types in use.
        for(IEndPointDescriptor endPointDesc : refTypes) {
            List<IReference> refs = references.getReferences(endPointDesc);
            if(refs.size() < 1)
                continue;
            LinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createLinkTypeDTO();
            workItemDTO.getLinkTypes().add(linkTypeDTO);
            linkTypeDTO.setDisplayName(endPointDesc.getDisplayName());
            String iconURL = endPointDesc.getIcon() != null ? endPointDesc.getIcon().toExternalForm() : "";
            linkTypeDTO.setIconUrl(iconURL);
            linkTypeDTO.setId(endPointDesc.getLinkType().getLinkTypeId());
            linkTypeDTO.setIsSingleValued(endPointDesc.isSingleValued());
            linkTypeDTO.setIsSource(endPointDesc.isSource());
            IItemType itemType = endPointDesc.getReferencedItemType();
            String itemTypeStr = itemType != null ? itemType.getName() : "";
            linkTypeDTO.setItemType(itemTypeStr);
            for(IReference ref : refs) {
                Object resolved = ref.resolve();
                LinkDTO linkDTO = null;
                Object linkDto;
                // Only links whose referenced item type is the work item type get a
                // WorkItemLinkDTO carrying the numeric id; all others get a plain LinkDTO.
                if(itemType == null || !itemType.equals(IWorkItem.ITEM_TYPE)) {
                    linkDto = RestFactory.eINSTANCE.createLinkDTO();
                } else {
                    linkDto = RestFactory.eINSTANCE.createWorkItemLinkDTO();
                    if(resolved instanceof IWorkItem) {
                        ((WorkItemLinkDTO)linkDto).setId(((IWorkItem)resolved).getId());
                    } else
                    if(resolved instanceof IWorkItemHandle) {
                        IWorkItemHandle handle = (IWorkItemHandle)resolved;
                        IWorkItem workItemTmp = (IWorkItem)getAuditableServer().resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
                        ((WorkItemLinkDTO)linkDto).setId(workItemTmp.getId());
                    }
                }
                linkTypeDTO.getLinkDTOs().add(linkDto);
                ((LinkDTO) (linkDto)).setComment(ref.getComment());
                // Item id is set only for references that resolve to item handles; other
                // references keep only their comment.
                if(resolved instanceof IItemHandle)
                    ((LinkDTO) (linkDto)).setItemId(((IItemHandle)ref.resolve()).getItemId().getUuidValue());
            }
        }

        // Attachment references are listed here as well as among the link types above when
        // present.
        List<IReference> attachments = references.getReferences(WorkItemEndPoints.ATTACHMENT);
        for(IReference ref : attachments) {
            UIItemDTO attachmentDTO = createUIItemDTO();
            attachmentDTO.setLabel(ref.getComment());
            Object resolved = ref.resolve();
            // References that are not attachment handles still produce an entry, holding only the
            // comment as label.
            if(resolved instanceof IAttachmentHandle) {
                IAttachmentHandle handle = (IAttachmentHandle)resolved;
                attachmentDTO.setId(handle.getItemId().getUuidValue());
                attachmentDTO.setItemType(handle.getItemType().getName());
                IAttachment attachment = (IAttachment)getAuditableServer().resolveAuditable(handle, IAttachment.FULL_PROFILE, null);
                Date date = ((IItem)attachment).modified();
                // The modified time is formatted with the first pattern in
                // SafeSimpleDataFormat.DATE_FORMATS and passed on as the modified argument.
                String timestampString = ((SimpleDateFormat)SafeSimpleDataFormat.DATE_FORMATS.get(0)).format(new Timestamp(date.getTime()));
                // Arguments take the form "size=<bytes>&modified=<timestamp>", e.g.
                // "size=2048&modified=..." for a 2048 byte file.
                attachmentDTO.setArguments((new StringBuilder("size=")).append((new Long(attachment.getContent().getRawLength())).toString()).append("&modified=").append(timestampString).toString());
            }
            workItemDTO.getAttachments().add(attachmentDTO);
        }

        // Custom attributes are keyed by identifier; a duplicate identifier would replace the
        // earlier entry.
        for(IAttributeHandle customAttributeHandle : workItem.getCustomAttributes()) {
            IAttribute customAttribute = (IAttribute)getAuditableServer().resolveAuditable(customAttributeHandle, IAttribute.DEFAULT_PROFILE, null);
            Object value = workItem.getValue(customAttribute);
            UIItemDTO customAttributeDTO = converter.convertToDTO(customAttribute, value, absoluteURIs);
            workItemDTO.getAttributes().put(customAttribute.getIdentifier(), customAttributeDTO);
        }

        IApprovals approvals = workItem.getApprovals();
        // One converter serves all approval descriptors; each descriptor yields one DTO with its
        // approvals.
        DTOConverter dtoConverter = ((IDTOConversionService)getService(IDTOConversionService.class)).createConverter(false);
        for(IApprovalDescriptor approvalDescriptor : approvals.getDescriptors()) {
            List<IApproval> approvalList = approvals.getContents(approvalDescriptor);
            ApprovalDescriptorDTO dto = dtoConverter.convertApprovals(approvalDescriptor, approvalList);
            workItemDTO.getApprovals().add(dto);
        }

        return workItemDTO;
    }

    private UIItemConverter createUIItemConverter(IWorkflowInfo info) {
        return UIItemConverter.getInstance(getWorkItemServer(), info, getLocale());
    }

    /**
     * The attribute is looked up by id in the work item's project area for each call, and then
     * converted with the shared converter.
     */
    private UIItemDTO getUIItemDTO(UIItemConverter converter, IProjectAreaHandle projectArea, String attributeType, Object value, boolean absoluteURIs) throws TeamRepositoryException {
        IAttribute attribute = getWorkItemServer().findAttribute(projectArea, attributeType, null);
        return converter.convertToDTO(attribute, value, absoluteURIs);
    }

    /**
     * Content is kept as XML text, so markup survives, unlike summary and description, which are
     * plain text.
     */
    private CommentDTO getCommentDTO(IComment comment, Map<String, ContributorDTO> contribDTOMap) throws TeamRepositoryException {
        CommentDTO commentDTO = RestFactory.eINSTANCE.createCommentDTO();
        commentDTO.setCreator(getContributor(comment.getCreator(), contribDTOMap));
        commentDTO.setCreationDate(comment.getCreationDate());
        commentDTO.setContent(comment.getHTMLContent().getXMLText());
        return commentDTO;
    }

    /**
     * The map keyed by contributor UUID makes each contributor fetched once per work item and
     * shares one DTO among creator, comments and subscriptions.
     */
    private ContributorDTO getContributor(IContributorHandle contribHandle, Map<String, ContributorDTO> contribDTOMap) throws TeamRepositoryException {
        String itemIdVal = contribHandle.getItemId().getUuidValue();
        if(contribDTOMap.containsKey(itemIdVal))
            return contribDTOMap.get(itemIdVal);
        ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
        IContributor contributor = (IContributor)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(contribHandle, null);
        contributorDTO.setEmailAddress(contributor.getEmailAddress());
        contributorDTO.setItemId(itemIdVal);
        contributorDTO.setName(contributor.getName());
        contributorDTO.setUserId(contributor.getUserId());
        contribDTOMap.put(itemIdVal, contributorDTO);
        return contributorDTO;
    }



    private UIItemDTO createUIItemDTO() {
        return com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory.eINSTANCE.createUIItemDTO();
    }
	

	/**
	 * Both queries are built once and shared; their single string argument is the LIKE pattern.
	 */
	private static final IItemQuery ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD = createContributorByNameFilterQueryWithWildcard(true);
	private static final IItemQuery ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE = createContributorByNameFilterQueryWithWildcard(false);
		
	private static final String ASTERISK = "*";
	private static final String PERCENT = "%";
	private static final String QUOTE = "\"";
	private static final String APOST = "'";
	private static final String EMPTY = "";
	private static final String SPACE = " ";
	
	/**
	 * Neither limit is read by the shown code.
	 */
	private static final int MAX_CONTRIBUTORS = 50;
	private static final int TEAM_SIZE_CUTOFF = 100;
	
	
	/**
	 * Pairs a contributor handle with a score that starts at 0.
	 */
	private static class ScoredContributor {
		IContributorHandle handle;
		float score = 0.0f;
		
		public ScoredContributor(IContributorHandle contributor) {
			this.handle = contributor;
		}
	}
	
	
	// Contributors whose name matches a LIKE pattern, ordered by name; the match is
	// case sensitive only when respectCase is set.
	private static IItemQuery createContributorByNameFilterQueryWithWildcard(boolean respectCase) {
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IItemQuery contributorByNameQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(contributorQueryModel);
		if (respectCase) {
			contributorByNameQuery.filter(contributorQueryModel.name()._like(contributorByNameQuery.newStringArg()));	
		}
		else {
			contributorByNameQuery.filter(contributorQueryModel.name()._ignoreCaseLike(contributorByNameQuery.newStringArg()));
		}
		
		contributorByNameQuery.orderByAsc(contributorQueryModel.name());
		
		return contributorByNameQuery;
	}
	
	@Override
	public ContributorDTO[] getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		// normalize the parameters.
		if (parms.nameFilter == null || parms.nameFilter.length() == 0 || parms.nameFilter.equals(ASTERISK))
			parms.nameFilter = PERCENT;		// match every name.

		// a leading quote asks for a case sensitive match.
		boolean respectCase = false;
		// Computed before '*' becomes '%', so a trailing '*' does not count here; only a filter
		// already ending in '%' with no quote or apostrophe is left as typed. Example: "smi%"
		// stays, "smi" becomes "smi%".
		boolean isWildCard = parms.nameFilter.endsWith(PERCENT) && parms.nameFilter.indexOf(APOST) == -1 && parms.nameFilter.indexOf(QUOTE) == -1;
		parms.nameFilter = parms.nameFilter.replace(ASTERISK, PERCENT);
		// A quote anywhere in the filter is removed, and only a leading one switches to the case
		// sensitive query; no trailing '%' is added then, so "\"Smith" matches the exact name
		// Smith.
		if (parms.nameFilter.startsWith(QUOTE)) {
			respectCase = true;
			isWildCard = true;
			parms.nameFilter = parms.nameFilter.replace(QUOTE, EMPTY);
		}		
		// A leading apostrophe suppresses the appended '%' so the rest is matched as typed,
		// ignoring case; every apostrophe in the filter is removed.
		if (parms.nameFilter.startsWith(APOST)) {
			isWildCard = true;
			parms.nameFilter = parms.nameFilter.replace(APOST, EMPTY);
		}
		if (!isWildCard)
			parms.nameFilter += PERCENT;
		if (parms.nameFilter.startsWith(SPACE))
			parms.nameFilter = PERCENT + parms.nameFilter;

		List<ContributorDTO> contributors = new ArrayList<ContributorDTO>();
		
		// Paging needs both startIndex and count with startIndex >= 0 and count > 0; anything else
		// returns every matching contributor.
		if (parms.startIndex == null || parms.count == null || parms.startIndex < 0 || parms.count <= 0) {
			// unpaged contributor query.
			IItemQueryResult results = null;
			if (respectCase) {
				results = getQueryService().queryItemsInContext(ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD, new Object[] {parms.nameFilter}, QueryUtils.getPublicContextIds());
			}
			else {
				results = getQueryService().queryItemsInContext(ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE, new Object[] {parms.nameFilter}, QueryUtils.getPublicContextIds());				
			}
			
			addContributorDTOsFromItemHandles(results.toHandleArray(), contributors);
		}
		else {
			// paged contributor query.
			
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			
			IItemQueryPage page = null;
			
			if (respectCase) {
				page = queryService.queryItemsInContext(
						ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD,
						new Object[] { parms.nameFilter },
						parms.count,
						QueryUtils.getPublicContextIds());
			}
			else {
				page = queryService.queryItemsInContext(
						ALL_CONTRIBUTORS_BY_NAME_FILTER_QUERY_WITH_WILDCARD_IGNORE_CASE,
						new Object[] { parms.nameFilter },
						parms.count,
						QueryUtils.getPublicContextIds());				
			}

			// The first page always starts at 0, so any startIndex below count returns the first
			// page unchanged. Example: count 20, startIndex 10 returns items 0..19; startIndex 40
			// fetches from 40.
			if (parms.startIndex >= parms.count) {
				// a later page was asked for: use the first page's token to fetch it.
				page = (IItemQueryPage) queryService.fetchPage(page.getToken(), parms.startIndex, parms.count);
			}
			
			List<IItemHandle> handles = page.getItemHandles();
			
			addContributorDTOsFromItemHandles(handles.toArray(new IItemHandle[handles.size()]), contributors);				
		}
		
		return contributors.toArray(new ContributorDTO[contributors.size()]);
	}
	
	/**
	 * Handles that fetch as null are skipped, so the result may be shorter than the handle array.
	 * Only name and item id are filled in.
	 */
	private void addContributorDTOsFromItemHandles(IItemHandle[] handles, List<ContributorDTO> collector) throws TeamRepositoryException {
		IItem[] items = ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItems(handles, IRepositoryItemService.COMPLETE);
		
		for (IItem item : items) {
			if (item != null) {
				IContributor contributor = (IContributor) item;
				ContributorDTO contributorDTO = RestFactory.eINSTANCE.createContributorDTO();
				contributorDTO.setName(contributor.getName());
				contributorDTO.setItemId(contributor.getItemId().getUuidValue());
				collector.add(contributorDTO);
			}
		}		
	}	

    /**
     * Uses the first client locale for labels built by the converter.
     */
    private Locale getLocale() {
        return (Locale)getClientLocales().nextElement();
    }

}
