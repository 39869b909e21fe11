/*
 * Serves the query editor over REST: it lists the queryable attributes of a project area and query
 * type as a tree, describes the editing widget for one attribute, and loads or saves query
 * descriptors. Each request resolves its project area through RestUtils and its query type through
 * QueryTypeRegistry, then asks the attribute factory for the query type's item type for
 * attributes, which IDTOConversionService turns into DTOs whose flags are worked out from the
 * attribute type. Saving fills a new or fetched working copy, rebuilds its whole Statement,
 * optionally replaces its associations and stores it through IQueryServer. Repository failures
 * during a save are turned into an OperationReportDTO whose severity is the highest severity among
 * its infos.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.internal.IInternalQueryCommon;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.query.presentations.IControlPresentationDescriptor;
import com.ibm.team.workitem.common.internal.query.presentations.QueryEditorPresentation;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperatorDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.PresentationDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ReportInfoDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.rest.dto.TreeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.VariableDTO;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rest.IQueryEditorRestService;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.TagsAttributeType;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IAssociations;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryType;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.common.query.SyntheticAttributeIdentifiers;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.rest.Messages;
import com.ibm.team.workitem.service.internal.rest.RestUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("nls")
public class QueryEditorRestService extends AbstractService implements IQueryEditorRestService {

    /**
     * Type identifiers that make a top-level, writable work item attribute bulk editable even when
     * none of the AttributeTypes category checks in isBulkEditable would match; they are only
     * consulted after the read-only and internal exclusions.
     */
    private static final List<String> BULK_EDITABLE_TYPES = Arrays.asList(new String[] {
            "type",
            "uuid",
            "duration",
            "timestamp"
            });

    @Override
    public TreeDTO getAttributeTree(ParametersGetAttributeTree parameters)
            throws TeamRepositoryException {
        // The project area and query type are resolved first, and an unknown query type stops the
        // request with an IllegalArgumentException before any attribute is loaded.
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        IQueryType queryType = getQueryType(parameters.queryType);
        QueryEditorPresentation presentation = findPresentation(projectArea, queryType);

        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(queryType.getQueryItemType());
        // Attributes come from the factory for the query type's item type, so the tree differs
        // between query types of the same project area.
        List<IQueryableAttribute> attributes = factory.findAllAttributes(projectArea, getAuditableServer(), null);
        // A missing flag counts as true, so only an explicit false yields a flat tree of top-level
        // attributes.
        boolean includeChildren = RestUtils.isNullOrTrue(parameters.includeChildren);
        return convertAttributesToTree(attributes, presentation, includeChildren);
    }

    /**
     * The root node carries no item; each top-level attribute becomes one direct child, in the
     * order the factory returned them.
     */
    private TreeDTO convertAttributesToTree(List<IQueryableAttribute> attributes, QueryEditorPresentation presentation, boolean includeChildren)
            throws TeamRepositoryException {
        TreeDTO root = RestFactory.eINSTANCE.createTreeDTO();
        for (IQueryableAttribute attribute : attributes) {
            root.getChildren().add(convertAttributeToTree(attribute, presentation, includeChildren));
        }
        return root;
    }

    /**
     * Recurses depth-first through getChildAttributes while includeChildren is true; when it is
     * false, child attributes are never visited and each node is a leaf.
     */
    private TreeDTO convertAttributeToTree(IQueryableAttribute attribute, QueryEditorPresentation presentation, boolean includeChildren)
            throws TeamRepositoryException {
        // Tree nodes are built with usePathLabel false, whereas getPresentation passes true for
        // the single attribute it describes.
        AttributeDTO attributeDTO = createAttributeDTO(attribute, presentation, false);
        TreeDTO tree = RestFactory.eINSTANCE.createTreeDTO();
        tree.setItem(attributeDTO);
        if (includeChildren) {
            for (IQueryableAttribute child : attribute.getChildAttributes()) {
                tree.getChildren().add(convertAttributeToTree(child, presentation, includeChildren));
            }
            return tree;
        } else {
            return tree;
        }
    }

    private AttributeDTO createAttributeDTO(IQueryableAttribute attribute, QueryEditorPresentation presentation, boolean usePathLabel) throws TeamRepositoryException {
        // A null binding means no editor widget exists for this attribute in this presentation and
        // locale, and that alone marks the attribute as not queryable.
        IQueryEditorWidgetFactory factory = ControlPresentationBindingRegistry.getInstance().getBinding(attribute, presentation, getLocale());
        IDTOConversionService conversionService = getService(IDTOConversionService.class);
        AttributeDTO attributeDTO = conversionService.convertQueryableAttribute(attribute, usePathLabel);
        attributeDTO.setIsQueryable(factory != null);
        String attributeType = attribute.getAttributeType();
        // An attribute can only be a result column if its value can be rendered as a label;
        // references, lists and item types count as labelled even without a registered label
        // provider.
        boolean hasLabelProvider =
                AttributeServerLabelProviderFactory.hasLabelProvider(attribute.getIdentifier(), attributeType)
                || "reference".equals(attributeType)
                || AttributeTypes.isListAttributeType(attributeType)
                || AttributeTypes.isItemAttributeType(attributeType);

        // Multi-valued covers list types plus the comments, approvals and approvalDescriptors
        // types.
        boolean isMultiValued = AttributeTypes.isListAttributeType(attributeType) ||
                "comments".equals(attributeType) || "approvals".equals(attributeType) ||
                "approvalDescriptors".equals(attributeType);

        // A multi-valued attribute is a column only if it is a list type or one of the special
        // cases. For example, a comments attribute with a label provider is multi-valued but
        // special, so it is a column, while approvalDescriptors is a column only if AttributeTypes
        // treats it as a list. Synthetic attributes are never columns.
        boolean isColumn =
                hasLabelProvider &&
                (!isMultiValued || AttributeTypes.isListAttributeType(attributeType) || isSpecialCaseColumnAttributeType(attributeType)) &&
                !SyntheticAttributeIdentifiers.ATTRIBUTE_LIST.contains(attribute.getIdentifier());
        attributeDTO.setIsColumn(isColumn);
        attributeDTO.setIsArchived(attribute.isArchived());
        // Sorting is offered only for columns, so a non-column attribute is never sortable
        // whatever QueryUtils says.
        attributeDTO.setIsSortable(isColumn && QueryUtils.isSortable(attribute));
        attributeDTO.setIsBulkEditable(isBulkEditable(attribute));
        attributeDTO.setIsMultiValued(isMultiValued);
        // Enumeration lists are flagged as enumerations too, so the client can treat single and
        // list enumeration values the same way.
        attributeDTO
                .setIsEnumeration(AttributeTypes.isEnumerationAttributeType(attributeType) || AttributeTypes.isEnumerationListAttributeType(attributeType));
        return attributeDTO;
    }

    /**
     * Returns true for exactly three type identifiers: approvals, comments and tags.
     */
    private boolean isSpecialCaseColumnAttributeType(String attributeType) {
        if ("approvals".equals(attributeType) ||
                "comments".equals(attributeType) ||
                "tags".equals(attributeType)) {
            return true;
        }
        return false;
    }

    @Override
    public PresentationDTO getPresentation(ParametersGetPresentation parameters)
            throws TeamRepositoryException {
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        IDTOConversionService conversionService = getService(IDTOConversionService.class);
        IQueryType type = getQueryType(parameters.queryType);
        // The attribute is looked up by identifier within the query type's item type; a null
        // result becomes an IllegalArgumentException naming the unknown identifier.
        IQueryableAttribute attribute = findAttribute(projectArea, type.getQueryItemType(), parameters.attributeIdentifier);
        if (attribute == null) {
            throw new IllegalArgumentException(NLS.bind("Unknown attribute: {0}", parameters.attributeIdentifier));
        }
        Locale locale = getLocale();
        QueryEditorPresentation presentation = findPresentation(projectArea, type);
        // The descriptor carries the per-attribute configuration; the widget factory reads it to
        // choose the widget class, and its keys are copied into the DTO properties below.
        IControlPresentationDescriptor descriptor = presentation.getControlPresentationDescriptor(attribute);
        IQueryEditorWidgetFactory factory = ControlPresentationBindingRegistry.getInstance().getBinding(attribute, presentation, locale);
        // With no widget binding the request returns null rather than a partial presentation.
        if (factory == null) {
            return null;
        }
        PresentationDTO dto = RestFactory.eINSTANCE.createPresentationDTO();
        dto.setWidgetClass(factory.getWidgetClass(descriptor, locale));
        // The embedded attribute uses usePathLabel true, unlike the attribute tree nodes.
        dto.setAttribute(createAttributeDTO(attribute, presentation, true));
        for (String key : descriptor.getConfigurationKeys()) {
            String value = descriptor.getConfigurationValue(key);
            dto.getProperties().put(key, value);
        }
        // The variables and operators the attribute supports are converted one by one, so the
        // client can only offer what the attribute itself declares.
        for (IAttributeVariable<?> variable : attribute.getVariables()) {
            VariableDTO variableDTO = conversionService.convertVariable(variable);
            dto.getVariables().add(variableDTO);
        }
        for (AttributeOperation operator : attribute.getOperators()) {
            OperatorDTO operatorDTO = conversionService.convertOperator(operator);
            dto.getOperators().add(operatorDTO);
        }
        return dto;
    }

    /**
     * The order of checks decides the result: child attributes and non-work-item attributes are
     * rejected first, resolution is always rejected, and state is always accepted before the
     * read-only and internal test. So a read-only state attribute is still bulk editable, while a
     * read-only string attribute is not.
     */
    private boolean isBulkEditable(IQueryableAttribute attribute) {
        if (attribute.getParent() != null) {
            return false;
        }
        if (!(attribute instanceof QueryableWorkItemAttribute)) {
            return false;
        }
        if (IWorkItem.RESOLUTION_PROPERTY.equals(attribute.getIdentifier())) {
            return false;
        }
        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier())) {
            return true;
        }
        IAttribute workItemAttribute = ((QueryableWorkItemAttribute) attribute).getAttribute();
        if (workItemAttribute.isReadOnly() || workItemAttribute.isInternal()) {
            return false;
        }
        // Types listed in BULK_EDITABLE_TYPES pass here; other types pass only if they are item,
        // enumeration, list or primitive types.
        if (BULK_EDITABLE_TYPES.contains(attribute.getAttributeType())) {
            return true;
        }
        String attributeTypeIdentifier = attribute.getAttributeType();
        if (AttributeTypes.isItemAttributeType(attributeTypeIdentifier)
                || AttributeTypes.isEnumerationAttributeType(attributeTypeIdentifier)
                || AttributeTypes.isListAttributeType(attributeTypeIdentifier)
                || AttributeTypes.isPrimitiveAttributeType(attributeTypeIdentifier)) {
            return true;
        }
        return false;
    }

    /**
     * Both a null and an unregistered identifier lead to an IllegalArgumentException; null is
     * spelled out as the text null in the message.
     */
    private IQueryType getQueryType(String queryType) {
        IQueryType type = QueryTypeRegistry.getQueryType(queryType);
        if (type == null) {
            throw new IllegalArgumentException(NLS.bind("Unknown query type: {0}", queryType == null ? "null" : queryType)); //$NON-NLS-1$
        }
        return type;
    }

    /**
     * Returns the query editor configuration of the project area for this query type; it supplies
     * control descriptors and widget bindings for attributes.
     */
    private QueryEditorPresentation findPresentation(IProjectAreaHandle projectArea, IQueryType type)
            throws TeamRepositoryException {
        IInternalQueryCommon queryCommon = getService(IInternalQueryCommon.class);
        return queryCommon.findConfiguration(projectArea, type, null);
    }

    private IQueryableAttribute findAttribute(IProjectAreaHandle projectArea, IItemType itemType, String attributeIdentifier)
            throws TeamRepositoryException {
        // A null identifier is rejected up front; an unknown identifier is handed to the factory,
        // and callers check its result for null.
        if (attributeIdentifier == null) {
            throw new IllegalArgumentException("attributeIdentifier must not be null");
        }
        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(itemType);
        return factory.findAttribute(projectArea, attributeIdentifier, getAuditableServer(), null);
    }

    @Override
    public OperationReportDTO postSaveQuery(ParametersSaveQuery parameters) {
        OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();

        // These lookups run outside the try block, so an unknown query type escapes as an
        // IllegalArgumentException instead of being reported in the DTO.
        IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
        IQueryType queryType = getQueryType(parameters.queryType);

        try {
            JSONExpression jsonExpression = new JSONExpression(getAuditableServer(), projectArea, queryType);
            // The JSON condition is parsed only when supplied; a null conditionTerm later means
            // the existing conditions of the query are kept.
            Term conditionTerm = RestUtils.isParameterSet(parameters.jsonExpression)
                ? jsonExpression.createExpression(parameters.jsonExpression)
                : null;

            IQueryDescriptor workingCopy = null;
            // A missing item id means a new query, which requires both a name and an expression;
            // otherwise the stored query is fetched and edited.
            if (parameters.itemId == null) {
                // create case
                RestUtils.checkParameter(parameters.name);
                RestUtils.checkParameter(parameters.jsonExpression);
                workingCopy = createQueryDescriptor(projectArea, queryType, parameters.name, conditionTerm);
            } else {
                // update case
                IQueryDescriptorHandle handle = createQueryDescriptorHandle(parameters.itemId, parameters.stateId);
                workingCopy = (IQueryDescriptor) getQueryDescriptor(handle).getWorkingCopy();
            }
            // Name, description and tags are overwritten only when supplied, so a null field
            // leaves the stored value unchanged.
            if (parameters.name != null) {
                workingCopy.setName(parameters.name);
            }
            if (parameters.description != null) {
                workingCopy.setDescription(parameters.description);
            }
            if (parameters.tags != null) {
                // Tags are parsed and joined again into the separated string form the descriptor
                // stores.
                List<String> tags = TagsAttributeType.parseTags(parameters.tags);
                SeparatedStringList stringList = new SeparatedStringList(tags);
                String tagsString = stringList.getSeparatedString();
                workingCopy.setTags(tagsString);
            }
            // The select clause is rebuilt on every save; setArguments decides whether the
            // client's column list wins or the columns of the working copy's current expression
            // are kept.
            SelectClause selectClause = new SelectClause(queryType.getQueryItemType());
            if (RestUtils.contains(parameters.setArguments, "resultColumns")) {
                selectClause.addColumnIdentifiers(Arrays.asList(parameters.resultColumns));
            } else {
                selectClause.addColumnIdentifiers(QueryUtils.getColumnIdentifiers(workingCopy.getExpression()));
            }
            List<SortCriteria> sortCriteria;
            // Sort criteria follow the same rule: the client's columns and directions are used
            // only when sortColumns is listed in setArguments.
            if (RestUtils.contains(parameters.setArguments, "sortColumns")) {
                sortCriteria = QueryUtils.createSortCriteria(parameters.sortColumns, parameters.sortDirections);
            } else {
                sortCriteria = QueryUtils.getSortCriteria(workingCopy.getExpression());
            }
            Expression expression = conditionTerm == null
                ? QueryUtils.getConditions(workingCopy.getExpression())
                : conditionTerm;
            // The new Statement replaces the whole expression, so columns, conditions and sort
            // order must all be set above before this call.
            Statement statement = new Statement(selectClause, expression, sortCriteria);
            workingCopy.setExpression(statement);

            // Associations are replaced, not merged: all contributor associations are removed
            // first, so listing the argument with an empty array clears them.
            if (RestUtils.contains(parameters.setArguments, "contributorAssociations")) {
                IAssociations associations = workingCopy.getAssociations();
                associations.disassociateAll(IContributorHandle.class);
                for (String contributorItemId : parameters.contributorAssociations) {
                    IContributorHandle contributorHandle = createContributorHandle(contributorItemId);
                    IAssociation association = associations.createAssociation(contributorHandle);
                    associations.associate(association);
                }
            }
            if (RestUtils.contains(parameters.setArguments, "teamAreaAssociations")) {
                IAssociations associations = workingCopy.getAssociations();
                associations.disassociateAll(IProcessAreaHandle.class);
                // Team area ids are turned into process area handles through the value conversion
                // of the processArea attribute type.
                AttributeType processAreaType = AttributeTypes.getAttributeType("processArea");
                for (String processAreaItemId : parameters.teamAreaAssociations) {
                    IProcessAreaHandle processAreaHandle =
                            (IProcessAreaHandle) Utils.getAttributeValue(getAuditableServer(), processAreaType, processAreaItemId);
                    IAssociation association = associations.createAssociation(processAreaHandle);
                    associations.associate(association);
                }
            }
            IQueryServer queryServer = getService(IQueryServer.class);
            // The saved descriptor, not the working copy, is converted, so the response reflects
            // what the repository stored; severity 0 marks success.
            IQueryDescriptor saved = queryServer.save(workingCopy, null);
            EditableQueryDTO editableQueryDTO = createEditableDTO(saved);
            operationReportDTO.setSeverity(0);
            operationReportDTO.setQuery(editableQueryDTO);
        } catch (StaleDataException e) {
            // the query was changed by someone else in the meantime
            String summary = Messages.getString("QueryEditorRestService.SAVE_CONFLICT"); //$NON-NLS-1$
            // Both texts come from the localized message bundle, and the info is added at severity
            // 4.
            String description = Messages.getString("QueryEditorRestService.QUERY_MODIFIED_BY_SOMEONE_ELSE"); //$NON-NLS-1$
            updateOperationReport(operationReportDTO, summary, description);
        } catch (TeamOperationCanceledException x) {
            // A canceled operation carries its own report, which is copied into the DTO whole.
            updateOperationReport(operationReportDTO, x);
        } catch (TeamRepositoryException x) {
            // other repository exceptions:
            updateOperationReport(operationReportDTO, Messages.getString("QueryEditorRestService.QUERY_SAVE_ERROR"), x.getLocalizedMessage());
        }
        // This runs on every path. A success has no infos and keeps severity 0, a conflict or
        // repository error rises to 4, and a canceled report takes the highest severity among its
        // copied infos.
        updateOperationReportSeverity(operationReportDTO);
        return operationReportDTO;
    }

    /**
     * Copies the report's name, severity and each info one to one; the severity set here can be
     * replaced later by updateOperationReportSeverity.
     */
    private void updateOperationReport(OperationReportDTO operationReportDTO, TeamOperationCanceledException x) {
        IOperationReport operationReport = x.getReport();
        operationReportDTO.setOperationName(operationReport.getName());
        operationReportDTO.setMessage(x.getLocalizedMessage());
        operationReportDTO.setSeverity(operationReport.getSeverity());
        for (IReportInfo reportInfo : operationReport.getInfos()) {
            ReportInfoDTO dto = RestFactory.eINSTANCE.createReportInfoDTO();
            dto.setSeverity(reportInfo.getSeverity());
            dto.setSummary(reportInfo.getSummary());
            dto.setDescription(reportInfo.getDescription());
            operationReportDTO.getInfos().add(dto);
        }
    }

    /**
     * Used for errors without a process report; the single info always has severity 4, and the
     * summary doubles as the top-level message.
     */
    private void updateOperationReport(OperationReportDTO operationReportDTO, String summary, String description) {
        ReportInfoDTO reportInfoDTO = RestFactory.eINSTANCE.createReportInfoDTO();
        reportInfoDTO.setSeverity(4);
        reportInfoDTO.setSummary(summary);
        reportInfoDTO.setDescription(description);
        operationReportDTO.setMessage(summary);
        operationReportDTO.getInfos().add(reportInfoDTO);
    }

    /**
     * Takes the highest severity among the infos; for example, infos with severities 2 and 4 give
     * 4. With no infos, the current severity is left as it is.
     */
    private void updateOperationReportSeverity(OperationReportDTO operationReportDTO) {
        if (operationReportDTO.getInfos().isEmpty()) {
            return;
        }
        int severity = 0;
        for (Object info : operationReportDTO.getInfos()) {
            ReportInfoDTO reportInfoDTO = (ReportInfoDTO) info;
            if (reportInfoDTO.getSeverity() > severity) {
                severity = reportInfoDTO.getSeverity();
            }
        }
        operationReportDTO.setSeverity(severity);
    }

    private IQueryDescriptor createQueryDescriptor(IProjectAreaHandle projectArea, IQueryType queryType, String name, Expression expression)
            throws TeamRepositoryException {
        IQueryServer queryServer = getService(IQueryServer.class);
        // Creates the descriptor through the query server; postSaveQuery stores it later, while
        // getEditableQuery returns it unsaved.
        return queryServer.createQuery(projectArea, queryType.getIdentifier(), name, expression);
    }

    /**
     * A handle with a state id fetches that specific state, otherwise the current state is
     * fetched; both load the complete item.
     */
    private IQueryDescriptor getQueryDescriptor(IQueryDescriptorHandle handle) throws TeamRepositoryException {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        if (handle.getStateId() != null) {
            return (IQueryDescriptor) itemService.fetchState(handle, IRepositoryItemService.COMPLETE);
        }
        return (IQueryDescriptor) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    /**
     * Both ids are parsed with UUID.valueOf; a null state id produces a handle that points at the
     * current state.
     */
    private IQueryDescriptorHandle createQueryDescriptorHandle(String itemIdString, String stateIdString) {
        UUID itemId = UUID.valueOf(itemIdString);
        UUID stateId = stateIdString != null ? UUID.valueOf(stateIdString) : null;
        return (IQueryDescriptorHandle) IQueryDescriptor.ITEM_TYPE.createItemHandle(itemId, stateId);
    }

    @Override
    public EditableQueryDTO getEditableQuery(ParametersGetEditableQuery parameters)
            throws TeamRepositoryException {
        IQueryDescriptor queryDescriptor;
        if (RestUtils.isParameterSet(parameters.itemId)) {
            // update case
            CALMQuery query = CALMQueries.getCALMQuery(parameters.itemId, parameters.projectAreaItemId);
            if (query != null) {
                return query.createEditableQueryQuery();
            }
            IQueryDescriptorHandle handle = createQueryDescriptorHandle(parameters.itemId, null);
            try {
                queryDescriptor = getQueryDescriptor(handle);
            } catch (ItemNotFoundException e) {
                // A missing item yields a null descriptor, which is passed to the conversion as it
                // is.
                queryDescriptor = null;
            }
        } else {
            // create case
            IProjectAreaHandle projectArea = RestUtils.getProjectArea(parameters.projectAreaItemId);
            IQueryType queryType = getQueryType(parameters.queryType);
            // The create case builds an unsaved descriptor with an empty name and an empty Term,
            // so the client starts from a blank query.
            queryDescriptor = createQueryDescriptor(projectArea, queryType, "", new Term());
        }
        return createEditableDTO(queryDescriptor);
    }

    /**
     * Delegates entirely to IDTOConversionService, so the shape of the returned query is defined
     * there.
     */
    private EditableQueryDTO createEditableDTO(IQueryDescriptor queryDescriptor) throws TeamRepositoryException {
        IDTOConversionService conversionService = getService(IDTOConversionService.class);
        EditableQueryDTO result = conversionService.convertQuery(queryDescriptor);
        return result;
    }

    /**
     * The handle has no state id, so it refers to the contributor's current state.
     */
    private IContributorHandle createContributorHandle(String contributorItemId) {
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributorItemId), null);
    }

    private Locale getLocale() {
        // Uses the first client locale the service reports; at least one must be present, since
        // nextElement on an empty enumeration throws.
        return (Locale) getClientLocales().nextElement();
    }

    /**
     * Supplies the auditable server that attribute lookups and value conversions use.
     */
    private IAuditableServer getAuditableServer() {
        return getService(IAuditableServer.class);
    }
}
