package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.foundation.service.ServerLabelProviderContext;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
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

import java.util.List;
import java.util.Locale;

/**
 * This is an internal interface. It should not be used outside of work item services.
 */
public interface IDTOConversionService {

	/**
	 * Bit flags for the include mask. They are OR-ed together, e.g. INCLUDE_ATTRIBUTES |
	 * INCLUDE_LINKS = 2 | 4 = 6. The value 1 is not assigned here.
	 */
	int INCLUDE_ATTRIBUTES = 2; // Include listed attributes
	int INCLUDE_LINKS = 4; // Include links
	int INCLUDE_APPROVALS = 8; // Include approvals
	int INCLUDE_HISTORY = 16; // Include comments and change history
	int INCLUDE_LINK_HISTORY = 32; // Include link change history
	/**
	 * 16777215 = 0xFFFFFF. It sets every flag above plus all other bits up to bit 23, so flags
	 * added later in that range are included too.
	 */
	int INCLUDE_ALL = 16777215; // All 24 low bits set

	// Label contexts: 0 = short, 1 = normal, 2 = long
	ServerLabelProviderContext SHORT_LABELS = new ServerLabelProviderContext(0);
	/**
	 * The integer passed picks the label length. Code that checks a context against these
	 * constants should reuse these instances.
	 */
	ServerLabelProviderContext NORMAL_LABELS = new ServerLabelProviderContext(1);
	/**
	 * LONG_LABELS uses 2, the largest of the three values.
	 */
	ServerLabelProviderContext LONG_LABELS = new ServerLabelProviderContext(2);

	/**
	 * Create a DTO converter that uses the current default locale to provide localized
	 * labels.
	 */
	DTOConverter createConverter(boolean includeLabels);

	/**
	 * Create a DTO converter that uses a specific locale to provide localized labels.
	 */
	DTOConverter createConverterWithLocale(boolean includeLabels, Locale labelLocale);

	/**
	 * Creates a DTO converter and overrides the default update setting
	 */
	DTOConverter createConverterWithLocaleWithUpdateURIReferenceLabel(boolean includeLabels, Locale labelLocale, boolean updateURIReferenceLabel);

	/**
	 * Create a converter for query results.
	 *
	 * @param includeLabels include labels in the converted results
	 * @return QueryResultConverter
	 */
	QueryResultConverter createQueryResultConverter(boolean includeLabels);

	/**
	 * Convert an IWorkItem into a WorkItemDTO. Attribute and link information will be fully resolved.
	 * The selected properties should make sure to include anything needed for computing the summary.
	 *
	 * @param include     bitmask specifying which additional details to include (attributes, approvals, links, and history).
	 * @param includeLinks include inbound/outbound links with each work item
	 * @return WorkItemDTO
	 */
	WorkItemDTO convertResolvedWorkItem(IWorkItem workItem, String[] propertyNames, int include, boolean includeLinks)
			throws TeamRepositoryException;

	/**
	 * Convert an IWorkItem into a WorkItemDTO, reusing the given references.
	 * The selected properties should make sure to include anything needed for computing the summary.
	 *
	 * @param workItem       resolved IWorkItem to convert
	 * @param propertyNames  names of the properties to include
	 * @param include        bitmask specifying which additional details to include (attributes, approvals, links, and history).
	 * @param references the workItem references that will be reused for each of the included links
	 * @param includeLinks include inbound/outbound links with each work item
	 * @return WorkItemDTO
	 */
	WorkItemDTO convertResolvedWorkItemWithReferences(IWorkItem workItem, String[] propertyNames, int include,
			IWorkItemReferences references, boolean includeLinks) throws TeamRepositoryException;

	/**
	 * Convert set of IWorkItemHandles into WorkItemDTOs. Attribute information will be fully resolved for each WorkItemDTO.
	 * The selected properties should make sure to include anything needed for computing the summary.
	 * <p/>
	 * Throws IllegalArgumentException if any work item handle other than an IWorkItemHandle is provided.
	 *
	 * @param include     bitmask specifying which additional details to include (attributes, approvals, links, and history).
	 * @param includeLinks include inbound/outbound links with each work item
	 * @return WorkItemDTO[]
	 */
	WorkItemDTO[] convertWorkItems(IWorkItemHandle[] workItemHandles, String[] propertyNames, int include,
			boolean includeLinks) throws TeamRepositoryException;

	/**
	 * Convert an IWorkItemHandle into a WorkItemDTO. Attribute and link information will be fully resolved.
	 * The selected properties should make sure to include anything needed for computing the summary.
	 *
	 * @param include     bitmask specifying which additional details to include (attributes, approvals, links, and history).
	 * @param includeLinks include inbound/outbound links with each work item
	 * @return WorkItemDTO
	 */
	WorkItemDTO convertWorkItem(IWorkItemHandle workItemHandle, String[] propertyNames, int include, boolean includeLinks)
			throws TeamRepositoryException;

	/**
	 * Convert an IContributorHandle into a ContributorDTO.
	 */
	ContributorDTO convertContributor(IContributorHandle contributor) throws TeamRepositoryException;

	/**
	 * Convert an ICategoryHandle into a CategoryDTO.
	 */
	CategoryDTO convertCategory(ICategoryHandle categoryHandle, boolean refresh) throws TeamRepositoryException;

	/**
	 * Convert an IComment into a CommentDTO.
	 *
	 * @param parent         IItemHandle parent of the comment
	 * @param projectArea    IProjectAreaHandle project area in which to look up inline links
	 * @param comment        IComment to convert
	 * @return CommentDTO
	 */
	CommentDTO convertComment(IComment comment, IItemHandle parent, IProjectAreaHandle projectArea) throws TeamRepositoryException;

	/**
	 * Collect the inline links found in a comment text.
	 *
	 * @param parent      IItemHandle parent of the comment
	 * @param comment     String fragment to look for inline links in
	 * @param projectArea IProjectAreaHandle project area in which to look up inline links
	 * @return list of InlineLinkDTO
	 */
	List<InlineLinkDTO> convertInlineLinks(IItemHandle parent, String comment, IProjectAreaHandle projectArea, boolean includeLabels);

	/**
	 * Convert an IApprovalDescriptor and IApprovals into an ApprovalDescriptorDTO.
	 */
	ApprovalDescriptorDTO convertApprovals(IApprovalDescriptor descriptor, List<IApproval> approvals)
			throws TeamRepositoryException;


	/**
	 * Convert an IEndPointDescriptor and associated IReference objects into a LinkTypeDTO.
	 * References that do not resolve correctly are ignored.
	 */
	LinkTypeDTO convertLinkType(IEndPointDescriptor endPoint, IWorkItemReferences results,
			IProjectLinkingContext linkingContext, IWorkItem current, boolean includeLabels) throws TeamRepositoryException;


	/**
	 * Convert an link IReference into an LinkDTO.
	 */
	LinkDTO convertLink(IReference reference, IProcessAreaHandle projectAreaHandle, boolean includeLabels);

	/**
	 * Convert an IAttachmentHandle into an AttachmentDTO.
	 */
	AttachmentDTO convertAttachment(IAttachmentHandle attachment) throws TeamRepositoryException;

	/**
	 * Convert a ChangeLogDTO entry into a ChangeDTO.
	 */
	ChangeDTO convertChangeLogEntry(ChangeLogDTO entry, IItemHandle parent, IProjectAreaHandle projectArea)
			throws TeamRepositoryException;

	/**
	 * Convert any object into a nested com.ibm.team.workitem.common.internal.query.rest DTO.
	 * Handles IItemHandle conversion.
	 */
	UIItemDTO convertGeneric(Object item, boolean refresh);

	/**
	 * Convert a queryable attribute into a REST AttributeDTO.
	 */
	AttributeDTO convertQueryableAttribute(IQueryableAttribute queryableAttribute, boolean refresh)
			throws TeamRepositoryException;

	/**
	 * Convert a work item attribute into a REST AttributeDTO.
	 */
	AttributeDTO convertAttribute(IAttribute attribute) throws TeamRepositoryException;

	/**
	 * Convert the queryable attribute's value provider configuration into a ValueProviderDTO.
	 */
	ValueProviderDTO convertValueProvider(IConfiguration value);

	/**
	 * Convert an AttributeOperation into an OperatorDTO.
	 */
	OperatorDTO convertOperator(AttributeOperation operator);

	/**
	 * Convert an IAttributeVariable into a VariableDTO.
	 */
	VariableDTO convertVariable(IAttributeVariable<?> variable);

	/**
	 * Convert a queryable attribute and ascending/descending boolean into a SortOrderDTO.
	 */
	SortOrderDTO convertSortOrder(IQueryableAttribute queryableAttribute, boolean ascending)
			throws TeamRepositoryException;

	/**
	 * Convert an IQueryDescriptor into an EditableQueryDTO.
	 */
	EditableQueryDTO convertQuery(IQueryDescriptor query) throws TeamRepositoryException;

	/**
	 * Convert an IItemHandle into an LinkDTO, filling in the item's URI.
	 */
	LinkDTO convertToItemTypeDTO(IItemHandle itemHandle, boolean refresh);

	/**
	 * Convert an opaque AccessContext into an AccessContextDTO.
	 * <p/>
	 * Throws UnsupportedOperationException if context is not subclass of AbstractAccessContext that supports direct
	 * identification.
	 */
	AccessContextDTO convertAccessContext(Object context);
}
