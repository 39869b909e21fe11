/*
 * Turns work item query results into REST result-set DTOs made of one header per column and one
 * row per work item. Callers either pass an open query result to convertQueryResultToResultSetDTO,
 * or build headers and rows separately with populateColumnDtos and createWorkItemRowDtos. Every
 * row is built by createWorkItemRowDto, which walks the columns in header order and adds exactly
 * one label, one icon URL and one ListDTO per column. That keeps each cell aligned with its
 * header. Label providers and workflow infos are cached in maps that the caller creates once and
 * shares across all rows of a conversion.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.expression.QueryableAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.query.rest.dto.ColumnHeaderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ListDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultRowDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultSetDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.ResultSize;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts work item results returned by a query into a DTO
 */
public class QueryResultConverter {

	private final IWorkItemCommon fWorkItemCommon;
	private final IRepositoryItemService fRepoItemService;
	private final DTOConverter fDtoConverter;
	private final String fRequestRepositoryUrl;
	private final Locale fClientLocale;
	/**
	 * Stays null unless the six-argument constructor is used; when null, rows are built from the
	 * work items exactly as given.
	 */
	private WorkItemFauxSynchronizer fSynchronizer;

	public QueryResultConverter(IWorkItemCommon workItemCommon, IRepositoryItemService repoItemService, DTOConverter dtoConverter, String requestRepositoryUrl, Locale clientLocale) {
		fWorkItemCommon = workItemCommon;
		fRepoItemService = repoItemService;
		fDtoConverter = dtoConverter;
		fRequestRepositoryUrl = requestRepositoryUrl;
		fClientLocale = clientLocale;
	}

	/**
	 * Use for conversion in which missing attributes should be detected and added (serverside only)
	 */
	public QueryResultConverter(IWorkItemCommon workItemCommon, IRepositoryItemService repoItemService, DTOConverter dtoConverter, String requestRepositoryUrl, Locale clientLocale,
			WorkItemFauxSynchronizer synchronizer) {
		this(workItemCommon, repoItemService, dtoConverter, requestRepositoryUrl, clientLocale);
		fSynchronizer = synchronizer;
	}

	/**
	 * Reads at most maxResults items from the cursor, so a maxResults of 0 yields headers but no
	 * rows. Score columns show the relevance score each result carries.
	 */
	public ResultSetDTO convertQueryResultToResultSetDTO(IQueryResult<IResolvedResult<IWorkItem>> result, List<IQueryableAttribute> columns, int maxResults, boolean absoluteURIs,
			boolean includeItemIdColumn, IProjectAreaHandle projectArea, ILinkConfigurationContext linkConfigurationContext) throws TeamRepositoryException {

		ResultSetDTO resultSet = createResultSetDto(result);

		createColumnDtos(columns, includeItemIdColumn, projectArea, resultSet);

		// Created once per conversion and shared by every row, so providers and workflow infos are
		// computed once per attribute or work item type rather than once per cell.
		Map<String, IServerLabelProvider> labelProviders = new HashMap<String, IServerLabelProvider>();
		Map<String, IWorkflowInfo> workflowInfos = new HashMap<String, IWorkflowInfo>();
		int i = 0;
		// The maxResults check comes second, so the cursor is still polled once after the last row
		// allowed; the count i only grows when a row is actually taken.
		while (result.hasNext(null) && i < maxResults) {
			++i;
			IResolvedResult<IWorkItem> resultRef = result.next(null);
			double score = resultRef.getScore();
			ResultRowDTO row = createWorkItemRowDto((IWorkItem) resultRef.getItem(), columns, absoluteURIs, includeItemIdColumn, labelProviders, workflowInfos, score,
					linkConfigurationContext);
			resultSet.getRows().add(row);
		}
		return resultSet;
	}

	/**
	 * The synchronizer may return a different work item instance, so callers must keep using the
	 * returned value.
	 */
	private IWorkItem tryFillingInMissingAttributes(IWorkItem workItem) {
		if (fSynchronizer != null) {
			return fSynchronizer.addAndInitializeMissingAttributes(workItem);
		}
		return workItem;
	}

	/**
	 * Unknown column ids are dropped by resolveAttributes, so fewer headers than ids may be added.
	 * The item id column is never added here.
	 */
	public void populateColumnDtos(List<String> columns, IProjectAreaHandle projectArea, ResultSetDTO resultSet) throws TeamRepositoryException {
		List<IQueryableAttribute> attributes = resolveAttributes(columns, projectArea);
		createColumnDtos(attributes, false, projectArea, resultSet);
	}

	/**
	 * Unlike resolveAttributes, an id with no matching attribute adds null to the column list.
	 * Such a column falls through every branch of createWorkItemRowDto and gets empty cells, which
	 * keeps rows aligned with the requested ids.
	 */
	public List<ResultRowDTO> createWorkItemRowDtos(List<IWorkItem> workItems, List<String> columns, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
		List<IQueryableAttribute> allAttributes = factory.findAllAttributes(projectArea, fDtoConverter.fAuditableCommon, null);
		Map<String, IQueryableAttribute> map = createMap(allAttributes);
		ArrayList<IQueryableAttribute> columnAttributes = new ArrayList<IQueryableAttribute>(columns.size());
		for (String column : columns) {
			// External attribute ids are mapped to the internal id that the factory's attributes
			// are keyed by in createMap.
			Identifier<IAttribute> identifier = Identifier.create(IAttribute.class, column);
			String internalIdentifier = WorkItemAttributes.getAttributeId(identifier);
			IQueryableAttribute attribute = map.get(internalIdentifier);
			columnAttributes.add(attribute);
		}
		List<ResultRowDTO> result = new ArrayList<ResultRowDTO>();
		Map<String, IServerLabelProvider> labelProviders = new HashMap<String, IServerLabelProvider>();
		Map<String, IWorkflowInfo> workflowInfos = new HashMap<String, IWorkflowInfo>();

		// The link configuration context is derived from the project area and the requested
		// columns, and is reused for the link columns of every row.
		ILinkConfigurationContext linkConfigurationContext = fWorkItemCommon.createLinkConfigurationContext(fWorkItemCommon.getWorkItemConfiguration().getConfigurationManagementContextMap(
				projectArea, columns));
		for (IWorkItem workItem : workItems) {
			// A score of -1 means no score is shown. The false flags give path-only icon URLs and
			// no item id column.
			result.add(createWorkItemRowDto(workItem, columnAttributes, false, false, labelProviders, workflowInfos, -1, linkConfigurationContext));
		}

		return result;
	}

	protected IQueryableAttributeFactory getWorkItemQueryableAttributesFactory() {
		return QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
	}

	/**
	 * Copies paging data from the query result: the total, the estimated total, the total
	 * available (stored as the limit), the start index and the result token's UUID.
	 */
	private ResultSetDTO createResultSetDto(IQueryResult<IResolvedResult<IWorkItem>> result) throws TeamRepositoryException {
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		ResultSize resultSize = result.getResultSize(null);
		resultSet.setTotalCount(resultSize.getTotal());
		resultSet.setEstimatedTotal(resultSize.getEstimatedTotal());
		resultSet.setLimit(resultSize.getTotalAvailable());
		resultSet.setStartIndex(result.getStartIndex());
		resultSet.setToken(result.getToken(null).getUuidValue());
		return resultSet;
	}

	/**
	 * Header order follows the columns list, and the optional item id header always comes last,
	 * matching the cell order in createWorkItemRowDto.
	 */
	private void createColumnDtos(List<IQueryableAttribute> columns, boolean includeItemIdColumn, IProjectAreaHandle projectArea, ResultSetDTO resultSet)
			throws TeamRepositoryException {
		// Built once per call and used only to describe the link type of link columns.
		IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectArea, fRepoItemService);

		for (IQueryableAttribute column : columns) {
			ColumnHeaderDTO header = RestFactory.eINSTANCE.createColumnHeaderDTO();
			header.setAttributeId(column.getIdentifier());
			header.setAttributeType(column.getAttributeType());
			header.setLabel(getColumnHeaderLabel(column));
			header.setIsOrderable(AttributeHelper.isOrderable(column));
			header.setAlignment(AttributeHelper.getAlignment(column).name());
			header.setIconOnly(AttributeHelper.showIconOnly(column));
			header.setLabelOnly(AttributeHelper.showLabelOnly(column));
			header.setWidth(AttributeHelper.getDefaultWidth(column));
			header.setColor(AttributeHelper.getColor(column));

			// Only link columns carry extra header info: a LinkTypeDTO that describes the column's
			// link end point.
			if (column instanceof QueryableLinkAttribute) {
				IEndPointDescriptor endPoint = ((QueryableLinkAttribute) column).getEndPointDescriptor();
				LinkTypeDTO linkType = fDtoConverter.convertLinkType(endPoint, linkingContext);
				header.setInfo(linkType);
			}

			resultSet.getHeaders().add(header);
		}
		// This synthetic column has a fixed "itemId" id and label, a String type and cannot be
		// ordered.
		if (includeItemIdColumn) {
			ColumnHeaderDTO header = RestFactory.eINSTANCE.createColumnHeaderDTO();
			header.setAttributeId("itemId"); //$NON-NLS-1$
			header.setAttributeType("String"); //$NON-NLS-1$
			header.setLabel("itemId"); //$NON-NLS-1$
			header.setIsOrderable(false);
			resultSet.getHeaders().add(header);
		}
	}

	/**
	 * Cells are appended in column order, and each column always adds one label, one icon URL and
	 * one info entry, even when empty. A column's value goes into either the label and icon, as
	 * with plain values, or into the info list, as with links, lists, items, approvals and
	 * comments.
	 */
	private ResultRowDTO createWorkItemRowDto(IWorkItem workItem, List<IQueryableAttribute> columns, boolean absoluteURIS, boolean includeItemIdColumn,
			Map<String, IServerLabelProvider> labelProviders, Map<String, IWorkflowInfo> workflowInfos, double score, ILinkConfigurationContext linkConfigurationContext)
			throws TeamRepositoryException {

		// The cache is keyed by work item type, so all items of one type share a workflow info. A
		// null result is stored but looks the same as a miss, so it is looked up again for the
		// next item of that type.
		IWorkflowInfo workflowInfo = workflowInfos.get(workItem.getWorkItemType());

		// Filling happens before the hasAttribute check below, so attributes the synchronizer adds
		// can still produce values.
		workItem = tryFillingInMissingAttributes(workItem);

		if (workflowInfo == null) {
			workflowInfo = fWorkItemCommon.findWorkflowInfo(workItem, null);
			workflowInfos.put(workItem.getWorkItemType(), workflowInfo);
		}

		ResultRowDTO row = RestFactory.eINSTANCE.createResultRowDTO();
		row.setItemId(workItem.getItemId().getUuidValue());
		row.setStateId(workItem.getStateId().getUuidValue());
		row.setId(String.valueOf(workItem.getId()));
		// Without a workflow info the state group falls back to 0.
		row.setStateGroup(workflowInfo != null ? workflowInfo.getStateGroup(workItem.getState2()) : 0);

		row.setLocationUri(Location.namedLocation(workItem, fRequestRepositoryUrl).toString());

		IWorkItemReferences references = null;

		// references starts as null and is passed to the link helper, which resolves the work
		// item's references when it gets null.
		for (IQueryableAttribute attribute : columns) {
			String text = null;
			URL imageUrl = null;
			ListDTO info = RestFactory.eINSTANCE.createListDTO();
			if (attribute instanceof QueryableWorkItemAttribute) {
				IAttribute workitemAttribute = ((QueryableWorkItemAttribute) attribute).getAttribute();
				// workitem may not have attribute value, e.g. attribute added after workitem created
				if (workItem.hasAttribute(workitemAttribute)) {				
					Object value = workItem.getValue(workitemAttribute);
					// Category values are shown as their full hierarchical name and get no icon.
					if (value instanceof ICategoryHandle) {
						ICategoryHandle category = (ICategoryHandle) value;
						text = fWorkItemCommon.resolveHierarchicalName(category, null);
					} else {
						// Providers are cached per attribute identifier and first created with the
						// workflow info of whichever row reaches them first.
						IServerLabelProvider labelProvider = labelProviders.get(attribute.getIdentifier());
						if (labelProvider == null) {
							labelProvider = AttributeServerLabelProviderFactory.createLabelProvider(workitemAttribute, workflowInfo, fClientLocale, fWorkItemCommon);
							labelProviders.put(attribute.getIdentifier(), labelProvider);
						}
						// List-valued types (item lists, enumeration lists and stringList) go into
						// the info list as one DTO per element, and leave the label empty.
						if (AttributeTypes.isItemListAttributeType(attribute.getAttributeType()) || AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())
								|| "stringList".equals(attribute.getAttributeType())) { //$NON-NLS-1$
							handleListTypeAttribute(info, workitemAttribute, value, fDtoConverter, absoluteURIS);
						} else if ("item".equals(attribute.getAttributeType())) { //$NON-NLS-1$
							handleItemTypeAttribute(info, value, fDtoConverter);
						} else if ("contributor".equals(attribute.getAttributeType()) && (!RestUtils.isVSClient() || !RestUtils.isNthClient(5))) { //$NON-NLS-1$
							handleItemTypeAttribute(info, value, fDtoConverter);
						} else if ("approvals".equals(attribute.getAttributeType())) { //$NON-NLS-1$ 
							handleApprovalsTypeAttribute(info, workitemAttribute, workItem, fDtoConverter);
						} else if ("comments".equals(attribute.getAttributeType())) { //$NON-NLS-1$ 
							handleCommentsTypeAttribute(info, workitemAttribute, value, fDtoConverter, absoluteURIS);
						} else {
							((AttributeServerLabelProviderFactory.ServerLabelProvider)labelProvider).setWorkflowInfo(workflowInfo);
							text = labelProvider.getText(value);
							imageUrl = labelProvider.getImageUrl(value);
						}
					}

				}
			} else if (attribute instanceof QueryableLinkAttribute) {
				handleQueryableLinkAttribute(info, references, attribute, workItem, fDtoConverter, linkConfigurationContext);
			} else if (attribute instanceof QueryableAttribute && attribute.getIdentifier().equals("score") && score != -1) { //$NON-NLS-1$
				text = NLS.bind(com.ibm.team.workitem.service.internal.rest.query.Messages.getClientString("QueryResultConverter_SCORE_PERCENT"), Integer.valueOf((int) (score * 100)));//$NON-NLS-1$
			}
			// Missing values become empty strings, so every row has as many labels as there are
			// headers.
			row.getLabels().add(text != null ? text : ""); //$NON-NLS-1$
			row.getIconUrls().add(imageUrl != null ? (absoluteURIS ? imageUrl.toString() : imageUrl.getPath()) : ""); //$NON-NLS-1$
			row.getInfo().add(info);
		}
		// Matches the trailing itemId header: the UUID string is the label, with an empty icon and
		// empty info.
		if (includeItemIdColumn) {
			Object value = workItem.getItemId().getUuidValue();
			row.getLabels().add(value);
			row.getIconUrls().add(""); //$NON-NLS-1$
			ListDTO info = RestFactory.eINSTANCE.createListDTO();
			row.getInfo().add(info);
		}
		return row;
	}

	private void handleQueryableLinkAttribute(ListDTO info, IWorkItemReferences references, IQueryableAttribute attribute, IWorkItem workItem, DTOConverter converter,
			ILinkConfigurationContext linkConfigurationContext) throws TeamRepositoryException {
		if (references == null) {
			references = fWorkItemCommon.resolveWorkItemReferences(workItem, null);
		}
		QueryableLinkAttribute linkAttribute = (QueryableLinkAttribute) attribute;
		IEndPointDescriptor endPoint = linkAttribute.getEndPointDescriptor();

		// Adds one LinkDTO for each reference at this column's end point. No references leave the
		// info list empty.
		for (IReference reference : references.getReferences(endPoint)) {
			LinkDTO link = converter.convertLink(reference, workItem, linkConfigurationContext);
			info.getItem().add(link);
		}
	}

	/**
	 * Values that are not item handles, including null, add nothing.
	 */
	private void handleItemTypeAttribute(ListDTO info, Object value, DTOConverter converter) {
		if (value instanceof IItemHandle) {
			info.getItem().add(converter.convertToItemTypeDTO((IItemHandle) value));
		}
	}

	/**
	 * Reads the approvals from the work item itself rather than from the attribute value. It adds
	 * one DTO per approval descriptor, grouping all approvals under that descriptor.
	 */
	private void handleApprovalsTypeAttribute(ListDTO info, IAttribute attribute, IWorkItem workItem, DTOConverter converter) throws TeamRepositoryException {
		Map<IApprovalDescriptor, Collection<IApproval>> descriptors = WorkItemApprovals.groupByApprovalDescriptors(workItem.getApprovals());
		for (Map.Entry<IApprovalDescriptor, Collection<IApproval>> element : descriptors.entrySet()) {
			info.getItem().add(converter.convertApprovalsToItemDTO(element.getKey(), element.getValue()));
		}
	}

	/**
	 * Only the newest comment is shown, taken as the last element of the list. An empty or
	 * non-list value adds nothing.
	 */
	private void handleCommentsTypeAttribute(ListDTO info, IAttribute attribute, Object value, DTOConverter converter, boolean absoluteURIS) {
		if (value instanceof List) {
			List<IComment> comments = (List<IComment>) value;
			if (comments != null && !comments.isEmpty()) {
				IComment lastComment = comments.get(comments.size() - 1);
				info.getItem().add(converter.convertCommentToItemDTO(lastComment));
			}
		}

	}

	/**
	 * Only enumeration-list attributes resolve an enumeration. That lets Identifier elements be
	 * turned into their literals.
	 */
	private void handleListTypeAttribute(ListDTO info, IAttribute attribute, Object value, DTOConverter converter, boolean absoluteURIS) throws TeamRepositoryException {

		IEnumeration<? extends ILiteral> enumeration = null;
		if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
			enumeration = fWorkItemCommon.resolveEnumeration((IAttributeHandle) attribute.getItemHandle(), null);
		}
		if (value instanceof List) {
			List<?> listValue = (List<?>) value;
			for (Iterator<?> iterator = listValue.iterator(); iterator.hasNext();) {
				Object cur = iterator.next();
				if (cur instanceof IItemHandle) {
					info.getItem().add(converter.convertToItemTypeDTO((IItemHandle) cur));
				} else if (cur instanceof Identifier && enumeration != null) {
					ILiteral enumerationLiteral = enumeration.findEnumerationLiteral((Identifier) cur);
					if (enumerationLiteral != null) {
						UIItemDTO dto = converter.convertGeneric(enumerationLiteral, IDTOConversionService.NORMAL_LABELS, false);
						info.getItem().add(dto);
					}
				} else {
					info.getItem().add(converter.convertGeneric(cur, IDTOConversionService.NORMAL_LABELS, false));
				}
			}
		}
	}

	/**
	 * Comments columns use a localized fixed label; all other columns use the attribute's display
	 * name.
	 */
	private String getColumnHeaderLabel(IQueryableAttribute attribute) {
		if ("comments".equals(attribute.getAttributeType())) { //$NON-NLS-1$
			return com.ibm.team.workitem.service.internal.rest.query.Messages.getClientString("QueryRestService.COMMENTS_COLUMN_NAME"); //$NON-NLS-1$
		}
		return attribute.getDisplayName();
	}

	/**
	 * Ids that do not resolve are skipped, so the result may be shorter than the input, but keeps
	 * the input order.
	 */
	private List<IQueryableAttribute> resolveAttributes(List<String> attributes, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		ArrayList<IQueryableAttribute> columnAttributes = new ArrayList<IQueryableAttribute>(attributes.size());
		IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
		List<IQueryableAttribute> allAttributes = factory.findAllAttributes(projectArea, fDtoConverter.fAuditableCommon, null);
		Map<String, IQueryableAttribute> map = createMap(allAttributes);
		for (String column : attributes) {
			Identifier<IAttribute> identifier = Identifier.create(IAttribute.class, column);
			String internalIdentifier = WorkItemAttributes.getAttributeId(identifier);
			IQueryableAttribute attribute = map.get(internalIdentifier);
			if (attribute != null) {
				columnAttributes.add(attribute);
			}
		}
		return columnAttributes;
	}

	/**
	 * Keys attributes by identifier. If two attributes share an identifier, the later one in the
	 * list wins.
	 */
	private Map<String, IQueryableAttribute> createMap(List<IQueryableAttribute> attributes) {
		HashMap<String, IQueryableAttribute> map = new HashMap<String, IQueryableAttribute>();
		for (IQueryableAttribute attribute : attributes) {
			map.put(attribute.getIdentifier(), attribute);
		}
		return map;
	}
}
