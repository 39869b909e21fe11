/*
 * Server service that turns work item repository objects into REST transfer objects: work items,
 * links, link types, contributors, categories, attachments, comments, change log entries,
 * approvals, query parts, process areas and time sheet entries. Every conversion method builds a
 * fresh DTOConverter through createConverter and hands it a single call, so no converter state is
 * kept between calls. The chain of create methods fills in defaults one step at a time:
 * createConverter adds the first client locale, createConverterWithLocale turns off URI reference
 * label updating, and the last variant gathers the services the converter needs. Methods that take
 * no absoluteURIs flag always pass false, so their output uses relative URIs.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.calm.foundation.common.internal.preview.ICompactRenderingService;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.foundation.service.IFoundationServerService;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.rtc.common.service.projectarea.IProjectConfigurationETagService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.model.TimeSheetEntryHandle;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.SortOrderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ValueProviderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.VariableDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.AccessContextDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ApprovalDescriptorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.AttachmentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CategoryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ChangeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.CommentDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.InlineLinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.TimeSheetEntryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.IWorkItemWebUIRedirector;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;

import java.util.List;
import java.util.Locale;

/**
 * Default implementation of {@link IDTOConversionService}.
 */
public class DTOConversionService extends AbstractService implements IDTOConversionService {

    /**
     * Used by nearly every conversion method here, so the converter's locale follows the first
     * locale of the current client request (see getClientLocale).
     */
    @Override
    public DTOConverter createConverter(boolean absoluteURIs) {
        return createConverterWithLocale(absoluteURIs, getClientLocale());
    }

    @Override
    public DTOConverter createConverterWithLocale(boolean absoluteURIs, Locale locale) {
        // Passing false means the label extractor is created with resolution off, whatever the
        // "resolve.uri.links" property says; only callers of the three-argument variant can turn
        // it on.
        return createConverterWithLocaleWithUpdateURIReferenceLabel(absoluteURIs, locale, false);
    }

    @Override
    public DTOConverter createConverterWithLocaleWithUpdateURIReferenceLabel(boolean absoluteURIs, Locale locale, boolean updateURIReferenceLabel) {
        // Label resolution is on only when the caller asks for it and the "resolve.uri.links"
        // boolean config property is also true. For example, updateURIReferenceLabel true with the
        // property false gives false. The compact rendering service is passed in either case.
        URIReferenceLabelExtractor uriReferenceLabelExtractor = URIReferenceLabelExtractor.createInstance(updateURIReferenceLabel &&  getBooleanConfigProperty("resolve.uri.links"),//$NON-NLS-1$
                (ICompactRenderingService)getService(ICompactRenderingService.class));

        // The services are looked up again on each call rather than cached. The IAuditableServer
        // service is cast to IAuditableCommon, which is the type the converter constructor takes.
        return new DTOConverter(
                (IWorkItemServer)getService(IWorkItemServer.class),
                (IAuditableCommon)getService(IAuditableServer.class),
                (IRepositoryItemService)getService(IRepositoryItemService.class),
                (IContributorService)getService(IContributorService.class),
                (IWorkItemWebUIRedirector)getService(IWorkItemWebUIRedirector.class),
                (IFoundationServerService)getService(IFoundationServerService.class),
                (IWorkItemHistoryService)getService(IWorkItemHistoryService.class),
                (IProjectConfigurationETagService)getService(IProjectConfigurationETagService.class),
                absoluteURIs,
                locale,
                uriReferenceLabelExtractor);
    }

    @Override
    public QueryResultConverter createQueryResultConverter(boolean absoluteURIs) {

        // The synchronizer is built from the same auditable and work item server services that the
        // query result converter uses, and is handed to it as its last argument.
        WorkItemFauxSynchronizer synchronizer = new WorkItemFauxSynchronizer(
                 (IAuditableCommon)getService(IAuditableServer.class),
                 (IWorkItemServer)getService(IWorkItemServer.class));

        // The result converter wraps a regular DTOConverter from createConverter, so it shares the
        // client locale that is also passed separately here. The public repository URI comes from
        // the auditable server.
        return new QueryResultConverter(
                (IWorkItemCommon)getService(IWorkItemServer.class),
                (IRepositoryItemService)getService(IRepositoryItemService.class),
                createConverter(absoluteURIs),
                ((IAuditableServer)getService(IAuditableServer.class)).getPublicRepositoryURI(),
                getClientLocale(),
                synchronizer
        );
    }

    @Override
    public UIItemDTO convertGeneric(Object resolved, boolean absoluteURIs) {
        // The converter's DEFAULT_CONTEXT and false are fixed as the last two arguments, so
        // callers of this service cannot vary them.
        return createConverter(absoluteURIs).convertGeneric(resolved, DTOConverter.DEFAULT_CONTEXT, false);
    }

    @Override
    public LinkTypeDTO convertLinkType(IEndPointDescriptor linkType, IWorkItemReferences workItemReferences, 
            IProjectLinkingContext projectLinkingContext, IWorkItem sourceWI, boolean absoluteURIs) throws TeamRepositoryException {
        // Delegates to convertLinkTypeWithLinks, passing along the caller's references, linking
        // context and source work item.
        return createConverter(absoluteURIs).convertLinkTypeWithLinks(linkType, workItemReferences,
                projectLinkingContext, sourceWI);
    }

    @Override
    public LinkDTO convertLink(IReference link, IProcessAreaHandle processArea, boolean absoluteURIs) {
        return createConverter(absoluteURIs).convertLink(link, processArea);
    }

    @Override
    public ContributorDTO convertContributor(IContributorHandle contributor) throws TeamRepositoryException {
        // There is no absoluteURIs parameter here; contributor DTOs from this entry point always
        // get relative URIs.
        return createConverter(false).convertContributor(contributor);
    }

    @Override
    public CategoryDTO convertCategory(ICategoryHandle category, boolean absoluteURIs) throws TeamRepositoryException {
        return createConverter(absoluteURIs).convertCategory(category);
    }

    @Override
    public List<InlineLinkDTO> convertInlineLinks(IItemHandle item, String content, IProjectAreaHandle processArea, boolean isHTML) {
        // Always relative URIs. The content, the item and the area handle are passed through
        // unchanged, and isHTML tells the converter how to read the content.
        return createConverter(false).convertInlineLinks(item, content, processArea, isHTML);
    }

    @Override
    public AttachmentDTO convertAttachment(IAttachmentHandle attachment) throws TeamRepositoryException {
        return createConverter(false).convertAttachment(attachment);
    }

    @Override
    public WorkItemDTO convertResolvedWorkItem(IWorkItem workItem, String[] filterHiddenAttrIds, int revisionMatchType, boolean absoluteURIs) throws TeamRepositoryException {
        // Same converter path as convertResolvedWorkItemWithReferences, except that the references
        // argument is null, so the converter has to work without precomputed references.
        return createConverter(absoluteURIs).convertWorkItemWithReferences(workItem, filterHiddenAttrIds,
                revisionMatchType, null);
    }

    @Override
    public WorkItemDTO convertResolvedWorkItemWithReferences(IWorkItem workItem, String[] filterHiddenAttrIds, int revisionMatchType,
            IWorkItemReferences workItemReferences, boolean absoluteURIs) throws TeamRepositoryException {
        // Lets a caller that already holds the work item's references pass them in, instead of the
        // null used by convertResolvedWorkItem.
        return createConverter(absoluteURIs).convertWorkItemWithReferences(workItem, filterHiddenAttrIds,
                revisionMatchType, workItemReferences);
    }

    @Override
    public WorkItemDTO[] convertWorkItems(IWorkItemHandle[] workItems, String[] filterHiddenAttrIds, int revisionMatchType, boolean absoluteURIs) throws TeamRepositoryException {
        // Takes handles rather than resolved items, so resolving them is left to the converter.
        // The hidden attribute filter and revision match type apply to every item in the array.
        return createConverter(absoluteURIs).convertWorkItems(workItems, filterHiddenAttrIds, revisionMatchType);
    }

    @Override
    public WorkItemDTO convertWorkItem(IWorkItemHandle workItem, String[] filterHiddenAttrIds, int revisionMatchType, boolean absoluteURIs) throws TeamRepositoryException {
        // Single-handle form of convertWorkItems, with the same filter and revision match
        // arguments.
        return createConverter(absoluteURIs).convertWorkItem(workItem, filterHiddenAttrIds, revisionMatchType);
    }

    @Override
    public CommentDTO convertComment(IComment comment, IItemHandle context, IProjectAreaHandle processArea) throws TeamRepositoryException {
        // Comments, approvals and change log entries are always converted with relative URIs,
        // because these methods take no flag.
        return createConverter(false).convertComment(comment, context, processArea);
    }

    @Override
    public ApprovalDescriptorDTO convertApprovals(IApprovalDescriptor approvals, List<IApproval> approveMembers) throws TeamRepositoryException {
        return createConverter(false).convertApprovals(approvals, approveMembers);
    }

    @Override
    public ChangeDTO convertChangeLogEntry(ChangeLogDTO changeLog, IItemHandle context, IProjectAreaHandle processArea) throws TeamRepositoryException {
        return createConverter(false).convertChangeLogEntry(changeLog, context, processArea);
    }

    @Override
    public AttributeDTO convertQueryableAttribute(IQueryableAttribute queryableAttribute, boolean scopedAttribute) throws TeamRepositoryException {
        // Query parts (attributes, value providers, operators, variables, sort orders and whole
        // queries) are all converted with relative URIs.
        return createConverter(false).convertQueryableAttribute(queryableAttribute, scopedAttribute);
    }

    @Override
    public AttributeDTO convertAttribute(IAttribute attribute) throws TeamRepositoryException {
        return createConverter(false).convertAttribute(attribute);
    }

    @Override
    public ValueProviderDTO convertValueProvider(IConfiguration valueProvider) {
        return createConverter(false).convertValueProvider(valueProvider);
    }

    @Override
    public OperatorDTO convertOperator(AttributeOperation operator) {
        return createConverter(false).convertOperator(operator);
    }

    @Override
    public VariableDTO convertVariable(IAttributeVariable<?> variable) {
        return createConverter(false).convertVariable(variable);
    }

    @Override
    public SortOrderDTO convertSortOrder(IQueryableAttribute attribute, boolean ascending) throws TeamRepositoryException {
        return createConverter(false).convertSortOrder(attribute, ascending);
    }

    @Override
    public EditableQueryDTO convertQuery(IQueryDescriptor query) throws TeamRepositoryException {
        return createConverter(false).convertQuery(query);
    }

    @Override
    public LinkDTO convertToItemTypeDTO(IItemHandle item, boolean absoluteURIs) {
        // One of the few relative-or-absolute choices left to the caller, like convertLink and
        // convertCategory.
        return createConverter(absoluteURIs).convertToItemTypeDTO(item);
    }

    @Override
    public AccessContextDTO convertAccessContext(Object item) {
        return createConverter(false).convertAccessContext(item);
    }

    /**
     * Honours the caller's absoluteURIs flag, like the work item conversions.
     */
    public UIItemDTO convertProcessArea(IProcessAreaHandle procAreaHandle, boolean absoluteURIs) throws TeamRepositoryException {
        return createConverter(absoluteURIs).convertProcessArea(procAreaHandle);
    }

    public TimeSheetEntryDTO convertTimeSheetEntry(TimeSheetEntryHandle handle) throws TeamRepositoryException {
        // Time sheet entries are always converted with relative URIs.
        return createConverter(false).convertTimeSheetEntry(handle);
    }

    /**
     * Returns the first of the client locales.
     *
     * @return the client locale
     */
    protected Locale getClientLocale() {
        // Takes only the first element of the getClientLocales enumeration. If that enumeration
        // were empty, nextElement would throw NoSuchElementException.
        return (Locale)getClientLocales().nextElement();
    }
}
