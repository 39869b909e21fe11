/*
 * Serves the REST operations for work item queries. It finds saved queries and groups them by
 * sharing scope, runs queries into summary pages, result sets and histograms, converts expressions
 * between JSON and query form, and creates or instantiates work item templates. Queries come from
 * two sources: cross-repository CALMQuery definitions, which are always looked up first by item id
 * or identifier, and descriptors stored in the repository. CALM queries are compiled by
 * createCALMQuery into a data query plus positional values; stored descriptors go through
 * createQueryDTO for listing and through IQueryServer results, paged by token and rerun when the
 * token has expired.
 */
package com.ibm.team.workitem.service.internal.rest.query;

import static com.ibm.team.workitem.service.internal.rest.RestUtils.bounded;
import static com.ibm.team.workitem.service.internal.rest.RestUtils.isNullOrTrue;
import static com.ibm.team.workitem.service.internal.rest.RestUtils.isParameterSet;
import static com.ibm.team.workitem.service.internal.rest.RestUtils.isTrue;
import static java.lang.Math.max;
import static java.util.Arrays.asList;

import com.ibm.icu.text.Collator;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.linking.IProjectLinkingContext;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.calm.foundation.server.linking.ProjectLinkingContext;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDynamicQueryModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IString;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.ILinkConfigurationContext;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.expression.AttributeExpression;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SelectClause;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.VariableAttributeExpression;
import com.ibm.team.workitem.common.expression.variables.AttributeVariableFactory;
import com.ibm.team.workitem.common.expression.variables.CurrentMilestoneVariable;
import com.ibm.team.workitem.common.expression.variables.IAttributeVariable;
import com.ibm.team.workitem.common.expression.variables.ParameterVariableContext;
import com.ibm.team.workitem.common.expression.variables.StatusVariable;
import com.ibm.team.workitem.common.internal.IWorkItemConfiguration;
import com.ibm.team.workitem.common.internal.IWorkItemTemplateService;
import com.ibm.team.workitem.common.internal.StateGroups;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.expression.QueryableWorkItemAttribute;
import com.ibm.team.workitem.common.internal.identifiers.IIdentifierMapping;
import com.ibm.team.workitem.common.internal.identifiers.IPublicAttribute;
import com.ibm.team.workitem.common.internal.identifiers.IdentifierMapping;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeRegistry;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.IAttributeTypeDescriptor;
import com.ibm.team.workitem.common.internal.oslc.mappings.LinkAttributeDescriptor;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;
import com.ibm.team.workitem.common.internal.query.rest.dto.AttributeDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ColumnHeaderDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ExpressionDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.GroupCountDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.HistogramDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ListDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.QueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestFactory;
import com.ibm.team.workitem.common.internal.query.rest.dto.RestPackage;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultRowDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultSetDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ScopedQueriesDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.SortCriteriaDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.StatusDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.UIItemDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.WorkItemTemplateDTO;
import com.ibm.team.workitem.common.internal.query.util.ExportLocations;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemSummaryPage;
import com.ibm.team.workitem.common.internal.template.AttributeVariable;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateDescriptor;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateIdentifierRegistry;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplateSerializable;
import com.ibm.team.workitem.common.internal.template.xml.IllegalFormatException;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.IterationsHelper;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.QueryableAttributePath;
import com.ibm.team.workitem.common.internal.util.SeparatedStringList;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.LinkTypeDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryPage;
import com.ibm.team.workitem.common.model.AttributeOperation;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverableHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IResolution;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.WorkItemApprovals;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IGroupCount;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.common.template.IWorkItemTemplateHandle;
import com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.WorkItemServerLibraries;
import com.ibm.team.workitem.service.internal.AttributeServerLabelProviderFactory;
import com.ibm.team.workitem.service.internal.IServerLabelProvider;
import com.ibm.team.workitem.service.internal.json.JSONArray;
import com.ibm.team.workitem.service.internal.json.JSONException;
import com.ibm.team.workitem.service.internal.json.JSONObject;
import com.ibm.team.workitem.service.internal.query.ASTTransformer;
import com.ibm.team.workitem.service.internal.query.ReferencePath;
import com.ibm.team.workitem.service.internal.query.ServerEvaluationContext;
import com.ibm.team.workitem.service.internal.rest.AttributeHelper;
import com.ibm.team.workitem.service.internal.rest.DTOConverter;
import com.ibm.team.workitem.service.internal.rest.IDTOConversionService;
import com.ibm.team.workitem.service.internal.rest.QueryResultConverter;
import com.ibm.team.workitem.service.internal.rest.RestUtils;
import com.ibm.team.workitem.service.internal.rest.UIItemConverter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

public class QueryRestService extends AbstractService implements IQueryRestService
{
    /**
     * Sorts scope groups by scope code, larger codes first, then by locale-aware name. For example
     * a project area group (code 3) sorts before a team area group (code 2), and two team area
     * groups compare by label with the client's collator.
     */
    private class ScopedQueryComparator implements Comparator<ScopedQueriesDTO>
    {
        private final Collator fCollator;

        private ScopedQueryComparator() {
            // The collator is created once per comparator from the first client locale, so every
            // comparison in one sort uses the same rules.
            fCollator = Collator.getInstance(getLocale());
        }

        @Override
        public int compare(ScopedQueriesDTO dto1, ScopedQueriesDTO dto2) {
            // higher scopes first, then by scope name
            if (dto1.getScope() != dto2.getScope())
                return dto2.getScope() - dto1.getScope();
            return fCollator.compare(dto1.getScopeName(), dto2.getScopeName());
        }
    }

    /**
     * Pairs a data query with the values for its input arguments. The list must hold one value per
     * argument, in the order the arguments were created, because callers pass it as an array to
     * queryData or getDataQueryIterator.
     */
    private class DataQueryWrapper
    {
        IDataQuery query;
        List<Object> parameters;

        private DataQueryWrapper(IDataQuery q, List<Object> p) {
            query = q;
            parameters = p;
        }
    }
    
    /**
     * Feature names of the EMF DTO classes, used as JSON keys when reading query and expression
     * objects sent by the client, so the JSON shape follows the DTO model.
     */
    private static final String UI_ITEM_ID = RestPackage.eINSTANCE.getUIItemDTO_Id().getName();
    private static final String UI_ITEM_TYPE = RestPackage.eINSTANCE.getUIItemDTO_ItemType().getName();
    private static final String UI_ITEM_ARGS = RestPackage.eINSTANCE.getUIItemDTO_Arguments().getName();

    private static final String EXPRESSION_ATTRIBUTE = RestPackage.eINSTANCE.getExpressionDTO_Attribute().getName();
    private static final String EXPRESSION_OPERATOR = RestPackage.eINSTANCE.getExpressionDTO_Operator().getName();
    private static final String EXPRESSION_VALUES = RestPackage.eINSTANCE.getExpressionDTO_Values().getName();

    private static final String QUERY_ITEMID = RestPackage.eINSTANCE.getQueryDTO_ItemId().getName();
    private static final String QUERY_EXPRESSION = RestPackage.eINSTANCE.getQueryDTO_Expression().getName();
    
    /**
     * Scope codes sent by clients and stored in ScopedQueriesDTO; ScopedQueryComparator relies on
     * their numeric order and lists larger codes first.
     */
    private static final int SCOPE_PERSONAL = 0;
    private static final int SCOPE_OTHER_CONTRIBUTORS = 1;
    private static final int SCOPE_TEAM_AREA = 2;
    private static final int SCOPE_PROJECT_AREA = 3;
    private static final int SCOPE_CROSS_REPOSITORY = 4;
    
    /**
     * String values compared with the entries of sortDirections in addSortCriteria; any value
     * other than "true" sorts descending.
     */
    private static final String ASCENDING = "true";
    private static final String DESCENDING = "false";

    /**
     * Small work item profile for summary pages: only these properties are fetched for each result
     * item, and getResults extends it with the description.
     */
    private static final ItemProfile<IWorkItem> EXECUTION_PROFILE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] {
            IItem.ITEM_ID_PROPERTY,
            IWorkItem.ID_PROPERTY,
            IWorkItem.PROJECT_AREA_PROPERTY,
            IWorkItem.STATE_PROPERTY,
            IWorkItem.PRIORITY_PROPERTY,
            IWorkItem.SEVERITY_PROPERTY,
            IWorkItem.SUMMARY_PROPERTY,
            IWorkItem.OWNER_PROPERTY,
            IWorkItem.CREATOR_PROPERTY,
            IItem.MODIFIED_PROPERTY,
            IWorkItem.TYPE_PROPERTY,
            IWorkItem.RESOLUTION_PROPERTY,
            IWorkItem.WORKFLOW_SURROGATE_PROPERTY,
            IWorkItem.CATEGORY_PROPERTY,
            IWorkItem.TAGS_PROPERTY
            });

	/**
	 * Returns one query DTO. With neither itemId nor id it builds a new query for the project
	 * area; with itemId it prefers a CALM query and otherwise resolves the stored descriptor; with
	 * only id it looks up a CALM query by identifier and otherwise the stored descriptor with that
	 * id. A missing item yields null instead of an error.
	 */
	@SuppressWarnings("boxing")
    public QueryDTO getQuery(final ParmsGetQuery parameters)
            throws TeamRepositoryException
    {
        final boolean includeExpression = isTrue(parameters.includeExpression);
        final boolean includeCount = isTrue(parameters.includeCount);
        IQueryDescriptor queryDescriptor = null;
        try
        {
        	// itemId takes precedence over id when both are set, since the id branch is reached
        	// only when itemId is unset.
        	if (!isParameterSet(parameters.itemId) && !isParameterSet(parameters.id)) {
                final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
                // The new query gets the localized default name and the state condition built by
                // getInitialExpression.
                queryDescriptor = getQueryServer().createQuery(
                        projectAreaHandle,
                        "com.ibm.team.workitem.workItemType",
                        Messages.getClientString("QueryRestService.NEW_QUERY_DEFAULT_NAME"),
                        getInitialExpression(projectAreaHandle));
            }
            else if (isParameterSet(parameters.itemId)) {
                // CALM queries are returned directly through their own createDTO, so the
                // expression and count options do not apply to them.
                CALMQuery desc = CALMQueries.getCALMQuery(parameters.itemId, parameters.projectAreaItemId);
                if (desc != null)
                    return desc.createDTO(getRequestRepositoryURL());
                IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, parameters.itemId);
                queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
            }
            else if (isParameterSet(parameters.id)) {
                final IProjectAreaHandle projectArea = getProjectArea(parameters.projectAreaItemId);
                CALMQuery desc = CALMQueries.getCALMQueryByIdentifier(parameters.id, projectArea);
                if (desc != null)
                    return desc.createDTO(getRequestRepositoryURL());
                // findQueryById returns null when no descriptor carries this id, which leaves
                // queryDescriptor null so null is returned.
                IQueryDescriptorHandle handle = findQueryById(projectArea, parameters.id);
                if (handle != null) {
                    queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
                }
            }
        }
        catch (ItemNotFoundException e) {
            // Only ItemNotFoundException from resolving the handle is turned into a null result;
            // other repository errors still propagate to the caller.
            queryDescriptor = null;
        }
        return createQueryDTO(queryDescriptor, includeExpression, includeCount);
    }

    /**
     * Resolves several queries at once from itemIds, ids or both, with the itemIds results first.
     * For itemIds, CALM queries are added as they are met and stored ones are appended after one
     * batch resolve; for ids, results follow the order of the ids parameter, and a CALM query is
     * used only when no stored descriptor has that id.
     */
    @SuppressWarnings("boxing")
    public QueryDTO[] getQueries(final ParmsGetQueries parameters)
    throws TeamRepositoryException
    {
        final boolean includeExpression = isTrue(parameters.includeExpression);
        final boolean includeCount = isTrue(parameters.includeCount);
        String repoURL = getRequestRepositoryURL();
        final ArrayList<QueryDTO> queries = new ArrayList<QueryDTO>();
        if (isParameterSet(parameters.itemIds)) {
            final ArrayList<IQueryDescriptorHandle> handles = new ArrayList<IQueryDescriptorHandle>();
            for (String itemId : parameters.itemIds) {
                CALMQuery desc = CALMQueries.getCALMQuery(itemId, parameters.projectAreaItemId);
                if (desc != null)
                    queries.add(desc.createDTO(repoURL));
                else {
                    IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, itemId);
                    handles.add(handle);
                }
            }
            // All non-CALM handles are resolved in one call; entries that come back null are
            // skipped.
            List<IQueryDescriptor> resolved = getAuditableServer().resolveAuditables(handles, IQueryDescriptor.FULL_PROFILE, null);
            for (IQueryDescriptor queryDescriptor : resolved) {
                if (queryDescriptor != null)
                    queries.add(createQueryDTO(queryDescriptor, includeExpression, includeCount));
            }
        }
        if (isParameterSet(parameters.ids)) {
            final IProjectAreaHandle projectArea = getProjectArea(parameters.projectAreaItemId);
            QueryIterator<IQueryDescriptorHandle> iterator = WorkItemQueries.queryDescriptorsById(getAuditableServer(),projectArea, parameters.ids);
            List<IQueryDescriptor> resolved = getAuditableServer().resolveAuditables(iterator.toList(null),
                    IQueryDescriptor.FULL_PROFILE, null);
            // Maps id to descriptor so the output follows the request order: ids [b, a] give b's
            // DTO before a's whatever order the server returned. A repeated id in the request
            // gives a repeated DTO.
            HashMap<String, IQueryDescriptor> sortMap = new HashMap<String, IQueryDescriptor>();
            for (IQueryDescriptor queryDescriptor : resolved) {
                if (queryDescriptor != null)
                    sortMap.put(queryDescriptor.getId(), queryDescriptor);
            }
            for (String id : parameters.ids) {
                final IQueryDescriptor descriptor = sortMap.get(id);
                if (descriptor != null) {
                    queries.add(createQueryDTO(descriptor, includeExpression, includeCount));
                }
                else {
                    CALMQuery desc = CALMQueries.getCALMQueryByIdentifier(id, projectArea);
                    if (desc != null)
                        queries.add(desc.createDTO(repoURL));
                }
            }
        }

        return queries.toArray(new QueryDTO[queries.size()]);
    }

	/**
	 * Collects query groups for a scope, optionally walking up through parent scopes, and returns
	 * them sorted by ScopedQueryComparator. When includeCount is set, every group leaves out
	 * parameterized queries, because each helper passes !includeCount as the include flag.
	 */
	@SuppressWarnings("boxing")
	public ScopedQueriesDTO[] getScopedQueries(final ParmsGetScopedQueries parameters)
            throws TeamRepositoryException
    {
        boolean includeParentScopes = isTrue(parameters.includeParentScopes);
        boolean includeCount = isTrue(parameters.includeCount);
        boolean suppressCrossRepoQueries = isTrue(parameters.suppressCrossRepoQueries);
        // Personal and other-contributor scopes default to the caller's own id; project area scope
        // may omit it and takes the combined branch below; any other scope without an id is
        // rejected.
        if (! isParameterSet(parameters.scopeItemId)) {
            if (SCOPE_PERSONAL == parameters.scope || SCOPE_OTHER_CONTRIBUTORS == parameters.scope) {
                final IContributorHandle authenticatedUser = getAuthenticatedContributor();
                // The default id is written back into the parameters object, so the switch below
                // reads it from there.
                parameters.scopeItemId = authenticatedUser.getItemId().getUuidValue();
            }
            else if (SCOPE_PROJECT_AREA != parameters.scope)
                throw new IllegalArgumentException("scopeItemId must be set");
        }
        ArrayList<ScopedQueriesDTO> scopedQueries = new ArrayList<ScopedQueriesDTO>();

        switch (parameters.scope)
        {
        case SCOPE_PERSONAL: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            final IContributorHandle contributorHandle = (IContributorHandle)
                    createItemHandle(IContributor.ITEM_TYPE, parameters.scopeItemId);
            addPersonalQueries(scopedQueries, projectAreaHandle, contributorHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
            break;
        }
        case SCOPE_OTHER_CONTRIBUTORS: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            final IContributorHandle contributorHandle = (IContributorHandle)
                    createItemHandle(IContributor.ITEM_TYPE, parameters.scopeItemId);
            addIndividuallySharedQueries(scopedQueries, projectAreaHandle, contributorHandle,
                    includeCount, includeParentScopes, suppressCrossRepoQueries);
            break;
        }
        case SCOPE_TEAM_AREA: {
            final ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)
                    createItemHandle(ITeamArea.ITEM_TYPE, parameters.scopeItemId);
            addTeamAreaQueries(scopedQueries, teamAreaHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
            break;
        }
        // With a scope item id only that project area's shared queries are listed. Without one,
        // the caller's personal and individually shared groups come first with parent walking
        // turned off, which keeps them from adding team and project groups that
        // addAllProjectRelatedQueries adds itself.
        case SCOPE_PROJECT_AREA: {
            if (isParameterSet(parameters.scopeItemId)) {
                final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.scopeItemId);
                addProjectAreaQueries(scopedQueries, projectAreaHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
            }
            else {
                final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
                final IContributorHandle contributorHandle = (IContributorHandle)
                        createItemHandle(IContributor.ITEM_TYPE, getAuthenticatedContributor().getItemId().getUuidValue());
                addPersonalQueries(scopedQueries, projectAreaHandle, contributorHandle, includeCount, false, suppressCrossRepoQueries);
                addIndividuallySharedQueries(scopedQueries, projectAreaHandle, contributorHandle, includeCount, false, suppressCrossRepoQueries);
                addAllProjectRelatedQueries(scopedQueries, projectAreaHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
            }
            break;
        }
        case SCOPE_CROSS_REPOSITORY: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            addCrossRepositoryQueries(scopedQueries, projectAreaHandle, includeCount);
            break;
        }
        }

        // Example: a personal request with parent scopes yields groups coded 0, 1, each team's 2,
        // 3 and 4; after sorting the order is 4, 3, the team groups by label, 1, 0.
        Collections.sort(scopedQueries, new ScopedQueryComparator());
        return scopedQueries.toArray(new ScopedQueriesDTO[scopedQueries.size()]);
    }

    /**
     * Returns the quick planner queries of one scope as a single group sorted by name. Only
     * personal, other-contributor and project area scopes are accepted; team area and
     * cross-repository codes reach the default branch and are rejected. Counts are never computed
     * here.
     */
    public ScopedQueriesDTO getQuickPlannerQueries(final ParmsGetQuickPlannerQueries parameters)
            throws TeamRepositoryException
    {
        final boolean includeExpression = isTrue(parameters.includeExpression);
        // parameters.scope is an Integer and is unboxed here, so a missing scope throws
        // NullPointerException before the switch.
        if (! isParameterSet(parameters.scopeItemId) && (parameters.scope.intValue() == SCOPE_PERSONAL ||
            SCOPE_OTHER_CONTRIBUTORS == parameters.scope.intValue() )) {
            final IContributorHandle authenticatedUser = getAuthenticatedContributor();
            parameters.scopeItemId = authenticatedUser.getItemId().getUuidValue();
        }

        String scopeItemId;
        String scopeName;
        List<IQueryDescriptor> queries;
        switch(parameters.scope.intValue()) {
        case SCOPE_PERSONAL: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            final IContributorHandle contributorHandle = (IContributorHandle)
                    createItemHandle(IContributor.ITEM_TYPE, parameters.scopeItemId);
            // The contributor is resolved only to use its name as the group label.
            IContributor contributor =  (IContributor) getAuditableServer().resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
            scopeItemId = contributorHandle.getItemId().getUuidValue();
            scopeName = contributor.getName();
            queries = getQueryServer().findQuickPlannerPersonalQueries(projectAreaHandle,
                    contributorHandle, "com.ibm.team.workitem.workItemType",
                    IQueryDescriptor.FULL_PROFILE, null);
            break;
        }
        case SCOPE_OTHER_CONTRIBUTORS: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            final IContributorHandle contributorHandle = (IContributorHandle)
                    createItemHandle(IContributor.ITEM_TYPE, parameters.scopeItemId);
            IContributor contributor =  (IContributor) getAuditableServer().resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
            scopeItemId = contributorHandle.getItemId().getUuidValue();
            scopeName = contributor.getName();
            queries = getQueryServer().findQuickPlannerSharedQueries(projectAreaHandle,
                    Collections.singletonList((IAuditableHandle)contributorHandle),
                    "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, null);
            break;
        }
        // Project area scope reads projectAreaItemId and ignores scopeItemId.
        case SCOPE_PROJECT_AREA: {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            IProjectArea projectArea = (IProjectArea) getAuditableServer().resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, null);
            scopeItemId = projectAreaHandle.getItemId().getUuidValue();
            scopeName = projectArea.getName();
            queries = getQueryServer().findQuickPlannerSharedQueries(projectAreaHandle,
                    Collections.singletonList((IAuditableHandle)projectAreaHandle),
                    "com.ibm.team.workitem.workItemType", IQueryDescriptor.FULL_PROFILE, null);
            break;
        }
        default:
            throw new IllegalArgumentException("invalid scope: " + parameters.scope);
        }

        ScopedQueriesDTO scopeQueriesDTO = RestFactory.eINSTANCE.createScopedQueriesDTO();
        scopeQueriesDTO.setScope(parameters.scope);
        scopeQueriesDTO.setScopeItemId(scopeItemId);
        scopeQueriesDTO.setScopeName(scopeName);
        List<QueryDTO> queryDTOs = new ArrayList<QueryDTO>();
        for (IQueryDescriptor query : queries) {
            if (query != null) {
                QueryDTO queryDTO = createQueryDTO(query, includeExpression, false);
                queryDTOs.add(queryDTO);
            }
        }
        // Query DTOs are sorted by name with the client collator before being added to the group.
        sortQueries(queryDTOs);
        scopeQueriesDTO.getQueries().addAll(queryDTOs);

        return scopeQueriesDTO;
    }

    /**
     * Adds the personal group for a contributor and, with parent scopes, chains to
     * addIndividuallySharedQueries, which climbs further to team areas, the project area and
     * cross-repository queries.
     */
    private void addPersonalQueries(final ArrayList<ScopedQueriesDTO> scopedQueries, final IProjectAreaHandle projectAreaHandle,
            final IContributorHandle contributorHandle, boolean includeCount, boolean includeParentScopes, boolean suppressCrossRepoQueries)
                    throws TeamRepositoryException {
        IContributor contributor = (IContributor)getAuditableServer().resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
        // The include flag is !includeCount, so parameterized queries are dropped whenever counts
        // are requested.
        List<IQueryDescriptor> descriptors = findPersonalQueries(projectAreaHandle, contributorHandle, !includeCount);
        ScopedQueriesDTO dto = createScopedQueriesDTO(SCOPE_PERSONAL, contributorHandle.getItemId().getUuidValue(), contributor.getName(), descriptors, includeCount);
        scopedQueries.add(dto);
        if (includeParentScopes) {
            addIndividuallySharedQueries(scopedQueries, projectAreaHandle, contributorHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
        }
    }

    /**
     * Filters the server's personal work item queries: a query stays only if it has no project
     * area association and, unless includeParameterizedQueries is set, no parameter variables.
     * Example: with the flag false, a query using a parameter variable is dropped even when it has
     * no associations.
     */
    private List<IQueryDescriptor> findPersonalQueries(final IProjectAreaHandle projectAreaHandle,
            final IContributorHandle contributorHandle, boolean includeParameterizedQueries) throws TeamRepositoryException {
        // personal queries without a project area association, parameterized ones only if requested
        ArrayList<IQueryDescriptor> filtered = new ArrayList<IQueryDescriptor>();
        List<IQueryDescriptor> personalQueries = getQueryServer().findPersonalQueries(projectAreaHandle, contributorHandle, "com.ibm.team.workitem.workItemType",
                IQueryDescriptor.FULL_PROFILE, null);
        for (IQueryDescriptor query : personalQueries) {
            if ((includeParameterizedQueries || !query.hasParameterVariables()) &&
                    query.getAssociations().filterTargets(IProjectAreaHandle.class).size() == 0) {
                filtered.add(query);
            }
        }
        return filtered;
    }

    /**
     * Adds the queries shared with the contributor individually. With parent scopes it then adds
     * one group for each team area returned for the contributor in this project area, followed by
     * the project area group, which may in turn add the cross-repository group.
     */
    private void addIndividuallySharedQueries(final ArrayList<ScopedQueriesDTO> scopedQueries,
            final IProjectAreaHandle projectAreaHandle, final IContributorHandle contributorHandle,
            boolean includeCount, boolean includeParentScopes, boolean suppressCrossRepoQueries) throws TeamRepositoryException {
        IContributor contributor = (IContributor)getAuditableServer().resolveAuditable(contributorHandle, ItemProfile.CONTRIBUTOR_DEFAULT, null);
        List<IQueryDescriptor> descriptors = getSharedQueries(projectAreaHandle, contributorHandle, !includeCount);
        ScopedQueriesDTO dto = createScopedQueriesDTO(SCOPE_OTHER_CONTRIBUTORS, contributorHandle.getItemId().getUuidValue(), contributor.getName(), descriptors, includeCount);
        scopedQueries.add(dto);
        if (includeParentScopes) {
            List<ITeamAreaHandle> teamAreas = getTeamAreaSharingTargets(projectAreaHandle, contributorHandle);
            // Passing false keeps each team from adding the project area group; that group is
            // added once on the next line.
            for (ITeamAreaHandle teamAreaHandle : teamAreas)
                addTeamAreaQueries(scopedQueries, teamAreaHandle, includeCount, false, suppressCrossRepoQueries);
            addProjectAreaQueries(scopedQueries, projectAreaHandle, includeCount, includeParentScopes, suppressCrossRepoQueries);
        }
    }

    /**
     * Resolves the team area to reach its project area, then adds the team's shared queries. A
     * team whose shared group the caller may not read adds no group, because
     * createTeamAreaSharedQueryDTOIfPermissionsExist returns null then.
     */
    private void addTeamAreaQueries(final ArrayList<ScopedQueriesDTO> scopedQueries,
            final ITeamAreaHandle teamAreaHandle, boolean includeCount, boolean includeParentScopes, boolean suppressCrossRepoQueries)
                    throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea)getAuditableServer().resolveAuditable(teamAreaHandle, ItemProfile.TEAM_AREA_DEFAULT, null);
        List<IQueryDescriptor> descriptors = getSharedQueries(teamArea.getProjectArea(), teamAreaHandle, !includeCount);
        ScopedQueriesDTO dto = createTeamAreaSharedQueryDTOIfPermissionsExist(teamAreaHandle, descriptors, includeCount);
        if (dto != null)
            scopedQueries.add(dto);
        if (includeParentScopes)
            addProjectAreaQueries(scopedQueries, teamArea.getProjectArea(), includeCount, includeParentScopes, suppressCrossRepoQueries);
    }

    /**
     * Adds the queries shared with the project area itself; the cross-repository group follows
     * only when parent scopes are requested and not suppressed.
     */
    private void addProjectAreaQueries(final ArrayList<ScopedQueriesDTO> scopedQueries,
            final IProjectAreaHandle projectAreaHandle, boolean includeCount, boolean includeParentScopes, boolean suppressCrossRepoQueries) throws TeamRepositoryException {
        List<IQueryDescriptor> descriptors = getSharedQueries(projectAreaHandle, projectAreaHandle, !includeCount);
        ScopedQueriesDTO dto = createProjectAreaSharedQueryDTO(projectAreaHandle, descriptors, includeCount);
        scopedQueries.add(dto);
        if (includeParentScopes && !suppressCrossRepoQueries)
            addCrossRepositoryQueries(scopedQueries, projectAreaHandle, includeCount);
    }

    /**
     * Fetches every shared query of the project area in one call and sorts each into the project
     * group or a per-team group by its association targets. A query is added once per matching
     * association, so a query shared with two teams appears in both team groups.
     */
    private void addAllProjectRelatedQueries(final ArrayList<ScopedQueriesDTO> scopedQueries,
            final IProjectAreaHandle projectAreaHandle, boolean includeCount, boolean includeParentScopes, boolean suppressCrossRepoQueries) throws TeamRepositoryException {
        // all shared queries of the project area, grouped by their sharing target
        List<IQueryDescriptor> descriptors = getQueryServer().findSharedQueries(projectAreaHandle,
                Collections.<IAuditableHandle> emptyList(),"com.ibm.team.workitem.workItemType",
                IQueryDescriptor.FULL_PROFILE, null);
        List<IQueryDescriptor> projectAreaQueries = new ArrayList<IQueryDescriptor>();
        // Keyed by team area handle; a list is created the first time a team is met and filled
        // afterwards.
        ItemHandleAwareHashMap<ITeamAreaHandle, List<IQueryDescriptor>> teamAreaMap = new ItemHandleAwareHashMap<ITeamAreaHandle, List<IQueryDescriptor>>();
        for (IQueryDescriptor queryDescriptor : descriptors) {
            List<IAssociation> associations = queryDescriptor.getAssociations().getContents();
            for (IAssociation association : associations) {
                IAuditableHandle handle = association.getTarget();
                if (handle instanceof IProjectAreaHandle)
                    projectAreaQueries.add(queryDescriptor);
                else if (handle instanceof ITeamAreaHandle) {
                    ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)handle;
                    List<IQueryDescriptor> queries = teamAreaMap.get(teamAreaHandle);
                    if (queries == null) {
                        queries = new ArrayList<IQueryDescriptor>();
                        teamAreaMap.put(teamAreaHandle, queries);
                    }
                    queries.add(queryDescriptor);
                }
            }
        }

        ScopedQueriesDTO projectDTO = createProjectAreaSharedQueryDTO(projectAreaHandle, projectAreaQueries, includeCount);
        scopedQueries.add(projectDTO);

        // Teams whose group cannot be built for lack of permission are skipped; the project group
        // is added even when it holds no queries.
        for (ITeamAreaHandle teamAreaHandle : teamAreaMap.keySet()) {
            List<IQueryDescriptor> queries = teamAreaMap.get(teamAreaHandle);
            ScopedQueriesDTO teamDTO = createTeamAreaSharedQueryDTOIfPermissionsExist(teamAreaHandle, queries, includeCount);
            if (teamDTO != null)
                scopedQueries.add(teamDTO);
        }
        if (includeParentScopes && !suppressCrossRepoQueries) {
            addCrossRepositoryQueries(scopedQueries, projectAreaHandle, includeCount);
        }
    }

    /**
     * Builds the cross-repository group from the CALM query definitions of the project area,
     * keeping only those that apply to its linking context. The group is labeled with a localized
     * name and keyed by the project area id, and each call adds one group even when no query
     * applies.
     */
    private void addCrossRepositoryQueries(final ArrayList<ScopedQueriesDTO> scopedQueries, final IProjectAreaHandle projectAreaHandle, boolean includeCount) throws TeamRepositoryException {
        final IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectAreaHandle, getService(IRepositoryItemService.class));
        final String repoURL = getRequestRepositoryURL();
        ScopedQueriesDTO crossRepoDTO = RestFactory.eINSTANCE.createScopedQueriesDTO();
        crossRepoDTO.setScope(SCOPE_CROSS_REPOSITORY);
        crossRepoDTO.setScopeName(Messages.getClientString("QueryRestService.CALM_TRACEABILITY_QUERIES"));
        crossRepoDTO.setScopeItemId(projectAreaHandle.getItemId().getUuidValue());
        List<QueryDTO> queryDTOs = new ArrayList<QueryDTO>();
        for (CALMQuery desc : CALMQueries.getQueryDescriptors(projectAreaHandle))// cross-repository queries
            if (desc.applies(linkingContext))
                queryDTOs.add(desc.createDTO(repoURL));
        sortQueries(queryDTOs);
        crossRepoDTO.getQueries().addAll(queryDTOs);
        scopedQueries.add(crossRepoDTO);
    }

    /**
     * The project area is resolved only for its name, used as the group label.
     */
    private ScopedQueriesDTO createProjectAreaSharedQueryDTO(final IProjectAreaHandle projectAreaHandle, final List<IQueryDescriptor> descriptors, boolean includeCount)
            throws TeamRepositoryException {
        IProjectArea projectArea = (IProjectArea)getAuditableServer().resolveAuditable(projectAreaHandle, ItemProfile.PROJECT_AREA_DEFAULT, null);
        return createScopedQueriesDTO(SCOPE_PROJECT_AREA, projectAreaHandle.getItemId().getUuidValue(), projectArea.getName(), descriptors, includeCount);
    }

    /**
     * Labels a team group with its name alone, or, when getDevelopmentLine returns a line, with
     * the localized pattern combining the team name and the line's label.
     */
    private ScopedQueriesDTO createTeamAreaSharedQueryDTO(final ITeamAreaHandle teamAreaHandle, final List<IQueryDescriptor> descriptors, boolean includeCount)
            throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea)getAuditableServer().resolveAuditable(teamAreaHandle, ItemProfile.TEAM_AREA_DEFAULT, null);
        IDevelopmentLine developmentLine = getAuditableServer().getDevelopmentLine(teamAreaHandle, null);
        String label = developmentLine == null ? teamArea.getName() :
            NLS.bind(Messages.getClientString("QueryRestService.PATTERN_DEV_LINE"),
                    teamArea.getName(), developmentLine.getLabel());
        return createScopedQueriesDTO(SCOPE_TEAM_AREA, teamAreaHandle.getItemId().getUuidValue(), label, descriptors, includeCount);
    }

    /**
     * Turns PermissionDeniedException into null so callers can skip that team; every other
     * exception propagates.
     */
    private ScopedQueriesDTO createTeamAreaSharedQueryDTOIfPermissionsExist(final ITeamAreaHandle teamAreaHandle, final List<IQueryDescriptor> descriptors, boolean includeCount)
            throws TeamRepositoryException {
        try {
            return createTeamAreaSharedQueryDTO(teamAreaHandle, descriptors, includeCount);
        }
        catch (PermissionDeniedException e) {
            return null;
        }
    }

    /**
     * Converts descriptors to query DTOs without expressions, dropping null entries, sorts them by
     * name and fills a new group with the given scope code, id and label.
     */
    private ScopedQueriesDTO createScopedQueriesDTO(int scope, String scopeItemId, String scopeName, List<IQueryDescriptor> descriptors, boolean includeCount)
            throws TeamRepositoryException {
        ScopedQueriesDTO dto = RestFactory.eINSTANCE.createScopedQueriesDTO();
        dto.setScope(scope);
        dto.setScopeItemId(scopeItemId);
        dto.setScopeName(scopeName);
        List<QueryDTO> queries = new ArrayList<QueryDTO>();
        for (IQueryDescriptor queryDescriptor : descriptors) {
            if (queryDescriptor != null) {
                QueryDTO queryDTO = createQueryDTO(queryDescriptor, false, includeCount);
                queries.add(queryDTO);
            }
        }
        sortQueries(queries);
        dto.getQueries().addAll(queries);
        return dto;
    }

    /**
     * Sorts in place by query name using a collator for the first client locale, so ordering
     * follows the caller's language rules rather than raw character codes.
     */
    private void sortQueries(List<QueryDTO> queries)
    {
        final Collator collator = Collator.getInstance(getLocale());
        Collections.sort(queries, new Comparator<QueryDTO>() {
			@Override
			public int compare(QueryDTO o1, QueryDTO o2) {
		        return collator.compare(o1.getName(), o2.getName());
			}
        });
	}

    /**
     * Finds the work item queries shared with one target within a project area. When parameterized
     * queries are excluded, the rest are copied into a new list; otherwise the server's list is
     * returned unchanged.
     */
    @SuppressWarnings("boxing")
	private List<IQueryDescriptor> getSharedQueries(IProjectAreaHandle projectAreaHandle, IAuditableHandle target, boolean includeParameterizedQueries)
            throws TeamRepositoryException {
        List<IQueryDescriptor> queries = getQueryServer().findSharedQueries(projectAreaHandle, Collections.singletonList(target), "com.ibm.team.workitem.workItemType",
                                                                            IQueryDescriptor.FULL_PROFILE, null);
        if (queries != null && !includeParameterizedQueries) {
            List<IQueryDescriptor> result = new LinkedList<IQueryDescriptor>();
            for (IQueryDescriptor cur : queries) {
                if (!cur.hasParameterVariables())
                    result.add(cur);
            }
            return result;
        }
        return queries;
    }

    /**
     * Returns the first descriptor handle with the identifier in the project area, or null when
     * there is none. The iterator is closed in finally whether or not a match was read.
     */
    private IQueryDescriptorHandle findQueryById(final IProjectAreaHandle projectArea, String id)
    throws TeamRepositoryException
    {
        QueryIterator<IQueryDescriptorHandle> iterator = WorkItemQueries.queryDescriptorById(getAuditableServer(), projectArea, id);
        try {
            return iterator.hasNext(null) ? iterator.next(null) : null;
        }
        finally {
            iterator.close();
        }
    }

	/**
	 * Counts a query's results per value of one attribute. A CALM query goes to getCALMHistogram;
	 * otherwise the stored descriptor is resolved, its parameter values are set from JSON, and the
	 * query server groups the results. The total count is added unless includeCount is explicitly
	 * false.
	 */
	@SuppressWarnings("boxing")
    public HistogramDTO getHistogram(final ParmsGetHistogram parameters)
            throws TeamRepositoryException
    {
        try {
            final CALMQuery calmQuery = CALMQueries.getCALMQuery(parameters.queryItemId, parameters.projectAreaItemId);
            if (calmQuery != null)
                return getCALMHistogram(calmQuery, parameters);
            final IQueryDescriptorHandle handle = (IQueryDescriptorHandle)RestUtils.createItemHandle(IQueryDescriptor.ITEM_TYPE, parameters.queryItemId);
            IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
            final IProjectAreaHandle projectArea = queryDescriptor.getProjectArea();
            // The context is set on the descriptor even when no JSON values were given, in which
            // case it stays empty.
            ParameterVariableContext context = new ParameterVariableContext();
            if (queryDescriptor.hasParameterVariables() && parameters.jsonParameterValues != null)
                addJsonParamsToContext(context, parameters.jsonParameterValues, projectArea);
            queryDescriptor.setParameterValues(context);
            // getGroupByAttribute throws when the attribute is unknown or not accepted for
            // histograms, before any grouping runs.
            IQueryableAttribute attribute = getGroupByAttribute(projectArea, parameters.attributeId);

            List<IGroupCount> groupCounts;
            // The category root pseudo-attribute is grouped by the real category property of the
            // work items.
            if ("com.ibm.team.workitem.internal.categoryRoot".equals(attribute.getIdentifier()))
                groupCounts = getQueryServer().getQueryGroupCounts(queryDescriptor, IWorkItem.CATEGORY_PROPERTY, null);
            else
                groupCounts = getQueryServer().getQueryGroupCounts(queryDescriptor, attribute.getIdentifier(), null);
            HistogramDTO histogram = createHistogramDTO(projectArea, attribute, groupCounts, isTrue(parameters.absoluteURIs));
            histogram.setQueryItemId(parameters.queryItemId);
            // isNullOrTrue treats a missing flag as true, so the extra count query runs by
            // default.
            if (isNullOrTrue(parameters.includeCount)) {
                int count = getQueryServer().countQueryResults(queryDescriptor, null);
                histogram.setTotalCount(count);
            }
            return histogram;
        }
        catch (final JSONException e) {
            // Malformed parameter JSON is reported with the raw JSON text in the message and the
            // parse error as cause.
            throw new TeamRepositoryException(NLS.bind("Invalid JSON argument: {0}", parameters.jsonParameterValues), e);
        }
    }

	/**
	 * Converts the attribute for the histogram header and hands the group counts to
	 * GroupingProvider, which builds the group DTOs using the project area, the converter and the
	 * client locale.
	 */
	private HistogramDTO createHistogramDTO(final IProjectAreaHandle projectArea, IQueryableAttribute attribute, List<IGroupCount> groupCounts, boolean absoluteURIs)
    throws TeamRepositoryException
    {
        HistogramDTO histogram = RestFactory.eINSTANCE.createHistogramDTO();
        DTOConverter converter = getService(IDTOConversionService.class).createConverter(absoluteURIs);
        histogram.setAttribute(converter.convertQueryableAttribute(attribute, false));
        GroupingProvider provider = new GroupingProvider(projectArea, attribute, converter, getWorkItemServer(), getLocale());
        List<GroupCountDTO> groupCountDTOs = provider.createDTOs(groupCounts);
        histogram.getCounts().addAll(groupCountDTOs);
        return histogram;
    }

	/**
	 * Converts the parameter to an internal attribute id through WorkItemAttributes, looks it up
	 * among the work item queryable attributes of the project area, and rejects it unless
	 * GroupingProvider accepts it for histograms.
	 */
	private IQueryableAttribute getGroupByAttribute(final IProjectAreaHandle projectArea, final String attributeParameter)
    throws TeamRepositoryException
    {
        RestUtils.checkParameter(attributeParameter);
        Identifier<IAttribute> identifier = Identifier.create(IAttribute.class, attributeParameter);
        String attributeId = WorkItemAttributes.getAttributeId(identifier);
        IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
        IQueryableAttribute attribute = factory.findAttribute(projectArea, attributeId, getAuditableServer(), null);
        if (attribute == null || !GroupingProvider.isValidHistogramAttribute(attribute))
            throw new TeamRepositoryException(NLS.bind("Attribute {0} is not supported", attributeId));
        return attribute;
    }

	/**
	 * Every attribute lookup in this class goes through this factory for the work item type.
	 */
	public IQueryableAttributeFactory getWorkItemQueryableAttributesFactory() {
		return QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
	}

	/**
	 * Runs the compiled CALM query to a full list of work item ids, then asks the query server for
	 * group counts over those ids in the CALM query's project area. The total is the number of
	 * ids, and problems collected during filtering are attached to the histogram.
	 */
	private HistogramDTO getCALMHistogram(final CALMQuery calmQuery, final ParmsGetHistogram parameters)
    throws TeamRepositoryException
    {
	    final IProjectAreaHandle projectArea = calmQuery.getProjectArea();
        final IQueryableAttribute attribute = getGroupByAttribute(projectArea, parameters.attributeId);

        // Starts as OK; createCALMQuery passes it on to the cross-repository filter, whose child
        // statuses later become StatusDTOs.
        MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", IStatus.OK, //$NON-NLS-1$
            Messages.getClientString("QueryRestService.PROBLEM_RUNNING_QUERY"), null); //$NON-NLS-1$
        // Null parameters mean createCALMQuery adds neither a request filter nor sort order.
        DataQueryWrapper wrapper = createCALMQuery(calmQuery, null, status);
        QueryIterator<UUID> iterator = getAuditableServer().getDataQueryIterator(wrapper.query, wrapper.parameters.toArray(),
                null, null);
        List<UUID> itemIds = iterator.toList(null);
        List<IGroupCount> groupCounts;
        if ("com.ibm.team.workitem.internal.categoryRoot".equals(attribute.getIdentifier()))
            groupCounts = getQueryServer().getWorkItemGroupCounts(projectArea, IWorkItem.CATEGORY_PROPERTY, itemIds);
        else
            groupCounts = getQueryServer().getWorkItemGroupCounts(projectArea, attribute.getIdentifier(), itemIds);
        final HistogramDTO histogram = createHistogramDTO(projectArea, attribute, groupCounts, isTrue(parameters.absoluteURIs));
        histogram.setQueryItemId(calmQuery.getItemId());
        histogram.setTotalCount(itemIds.size());
        if (!status.isOK())
            histogram.getProblems().addAll(convertStatusDTOs(status));
        return histogram;
    }

	/**
	 * Runs a query into a summary page of work items. Without a token, jsonQuery must carry an
	 * expression, an item id or an id; with a token, a page of an earlier run is read, and if that
	 * run has expired the token is cleared and the method calls itself to run the query again from
	 * jsonQuery.
	 */
	@Deprecated
	public IWorkItemSummaryPage postExecute(final ParmsPostExecute params)
            throws TeamRepositoryException
    {
        try
        {
            if (! isParameterSet(params.token)) {
                if (isParameterSet(params.jsonQuery)) {
                    IProjectAreaHandle projectAreaHandle = getProjectArea(params.projectAreaItemId);
                    final JSONObject queryDTO = getJSONObject(params.jsonQuery);
                    Expression expression;
                    // Key precedence is expression, then itemId, then id; a JSON object with none
                    // of them makes the method return null.
                    if (queryDTO.hasKey(QUERY_EXPRESSION)) {
                        expression = getExpression(queryDTO.getJSONArray(QUERY_EXPRESSION), projectAreaHandle);
                    }
                    else if (queryDTO.hasKey(QUERY_ITEMID)) {
                        final IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, queryDTO.getString(QUERY_ITEMID));
                        IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
                        expression = queryDescriptor.getResolvedExpression();
                        // A stored query runs in its own project area, replacing the one given in
                        // the request.
                        projectAreaHandle = queryDescriptor.getProjectArea();
                    }
                    else if (queryDTO.hasKey("id")) {
                        final IQueryDescriptorHandle handle = findQueryById(projectAreaHandle, queryDTO.getString("id"));
                        IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
                        expression = queryDescriptor.getResolvedExpression();
                    }
                    else {
                        return null;
                    }
                    LinkedList<SortCriteria> criteria = new LinkedList<SortCriteria>();
                    // Order attributes and directions are paired by index; a length mismatch is
                    // only logged, and attributes without a direction are skipped. Example: three
                    // attributes and two directions yield two criteria.
                    if (params.orderAttributes != null && params.orderDirections != null) {
                    	if(params.orderAttributes.length != params.orderDirections.length)
                    	{
                    		getLog().error("Mismatch in order by parameters");
                    	}
	                    for (int i = 0; i < params.orderAttributes.length; i++)
	                    {
	                        if (isParameterSet(params.orderAttributes[i]) && i < params.orderDirections.length)
	                            criteria.add(createSortCriteria(params.orderAttributes[i], params.orderDirections[i].booleanValue()));
	                    }
                    }
                    // When no order was requested and the expression has no sort criteria of its
                    // own, results sort by id with ascending set to false.
                    if (criteria.isEmpty()) {
                        if (! (expression instanceof Statement) || ! ((Statement)expression).hasSortCriteria())
                            criteria.add(createSortCriteria(IWorkItem.ID_PROPERTY, false));
                    }
                    if (!criteria.isEmpty())
                        expression = QueryUtils.createSortedStatement(expression, criteria.toArray(new SortCriteria[criteria.size()]));
                    IQueryResult<IResolvedResult<IWorkItem>> result = createResult(projectAreaHandle, expression, params.startIndex, params.maxResults, EXECUTION_PROFILE);
                    return createResult(params.startIndex, result, EXECUTION_PROFILE, isTrue(params.absoluteURIs));
                }
                throw new TeamRepositoryException("Invalid arguments: Specify token or query");
            }
            UUID token = UUID.valueOf(params.token);
            IQueryResult<IResolvedResult<IWorkItem>> result = createResult(token, params.startIndex, params.maxResults, EXECUTION_PROFILE);
            try {
                return createResult(params.startIndex, result, EXECUTION_PROFILE, isTrue(params.absoluteURIs));
            }
            catch (final QueryExpiredException e) {
                // Clearing the token makes the recursive call take the jsonQuery branch; without
                // jsonQuery it then throws the invalid-arguments error.
                params.token = null;
                return postExecute(params);
            }
        }
        catch (final JSONException e) {
            throw new TeamRepositoryException(NLS.bind("Invalid JSON argument: {0}", params.jsonQuery), e);
        }
    }

	/**
	 * Fills a summary page from one page of the result: the token lets clients fetch further
	 * pages, the total comes from the result size, and each work item is converted with the given
	 * profile.
	 */
	private IWorkItemSummaryPage createResult(int startIndex, final IQueryResult<IResolvedResult<IWorkItem>> result, ItemProfile<IWorkItem> profile, boolean absoluteURIs)
    throws TeamRepositoryException
    {
        final WorkItemSummaryPage page = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemSummaryPage();
        page.setStartIndex(startIndex);
        page.setResultToken(result.getToken(null));
        page.setTotalQueryResultCount(result.getResultSize(null).getTotal());
        UIItemConverter converter = UIItemConverter.getInstance(getWorkItemServer(), null);
        List<IResolvedResult<IWorkItem>> resultPage = result.nextPage(null);
        for (IResolvedResult<IWorkItem> resolvedResult : resultPage) {
            IWorkItem workItem = resolvedResult.getItem();
            WorkItemSummaryDTO workItemSummaryDTO = converter.getSummaryDTOforWorkItem(workItem, profile, absoluteURIs);
            page.getWorkItemSummaryDTOs().add(workItemSummaryDTO);
        }
        return page;
    }

	/**
	 * Wraps an attribute identifier and a direction; the identifier is not checked here.
	 */
	private SortCriteria createSortCriteria(String attributeIdentifier, boolean ascending)
            throws TeamRepositoryException
    {
        return new SortCriteria(attributeIdentifier, ascending);
    }

	/**
	 * Runs an expression against the project area and sets the paging window; items are read later
	 * through nextPage.
	 */
	private IQueryResult<IResolvedResult<IWorkItem>> createResult(IProjectAreaHandle projectArea, Expression expression, int startIndex, int maxResults, ItemProfile<IWorkItem> profile)
    {
        final IQueryResult<IResolvedResult<IWorkItem>> result = getQueryServer().getResolvedExpressionResults(projectArea, expression, profile);
        result.setStartIndex(startIndex);
        result.setPageSize(maxResults);
        return result;
    }

	/**
	 * Reopens an earlier result by its token with new paging; callers catch QueryExpiredException
	 * around the step that reads the page.
	 */
	private IQueryResult<IResolvedResult<IWorkItem>> createResult(UUID token, int startIndex, int maxResults, ItemProfile<IWorkItem> profile)
    {
        final IQueryResult<IResolvedResult<IWorkItem>> result = this.getQueryServer().getResolvedResultsByToken(token, profile);
        result.setStartIndex(startIndex);
        result.setPageSize(maxResults);
        return result;
    }

	/**
	 * Returns a page of a query's results as rows of column labels. A CALM query, found by item id
	 * or by id within the project area, goes to runCALMQuery; otherwise the descriptor comes from
	 * getQueryDescriptorFromParameters, columns come from the request or the query's select
	 * clause, and the result is read by token when possible or run again with requested or default
	 * sorting.
	 */
	@Override
	@SuppressWarnings("boxing")
	public ResultSetDTO postGetResultSet(final ParmsGetResultSet parameters)
    throws TeamRepositoryException
    {
        try
        {
            // Example: startIndex -5 becomes 0, and maxResults is clamped by bounded into the
            // range 0 to Integer.MAX_VALUE.
            final int startIndex = max(0, parameters.startIndex);
            final int maxResults = bounded(parameters.maxResults, 0, Integer.MAX_VALUE);
            
            final CALMQuery calmQuery = CALMQueries.getCALMQuery(parameters.itemId, parameters.projectAreaItemId);
            if (calmQuery != null)
                return runCALMQuery(calmQuery, parameters);
            else if (isParameterSet(parameters.id) && isParameterSet(parameters.projectAreaItemId)) {
                final IProjectAreaHandle projectArea = getProjectArea(parameters.projectAreaItemId);
                final CALMQuery desc = CALMQueries.getCALMQueryByIdentifier(parameters.id, projectArea);
                if (desc != null)
                    return runCALMQuery(desc, parameters);
            }
            IQueryDescriptor query = getQueryDescriptorFromParameters(parameters);
            IProjectAreaHandle projectAreaHandle = query.getProjectArea();
            Expression expression = query.getResolvedExpression();
            
            boolean absoluteURIs = isTrue(parameters.absoluteURIs);
            QueryResultConverter converter = getService(IDTOConversionService.class).createQueryResultConverter(absoluteURIs);
            // Columns named in the request take precedence over the query's own select clause.
            List<String> columnIdentifiers = isParameterSet(parameters.columnIdentifiers) ? asList(parameters.columnIdentifiers) : getColumnIdentifiers(expression);
            List<IQueryableAttribute> queryResultAttributes = resolveAttributes(projectAreaHandle, columnIdentifiers);
            // Context for configuration management lookups of the shown columns; its mapped
            // attribute names are merged into the fetched profile below.
            ILinkConfigurationContext linkConfigurationContext = getWorkItemServer().createLinkConfigurationContext(
                getWorkItemServer().getWorkItemConfiguration().getConfigurationManagementContextMap(projectAreaHandle, columnIdentifiers));
            List<String> profileColumnIdentifiers = mergeMappedConfigurationManagementAttributeNames(linkConfigurationContext, columnIdentifiers);
            // resolve again only if configuration management columns were added
            List<IQueryableAttribute> profileAttributes = queryResultAttributes;
            if (profileColumnIdentifiers.size() > columnIdentifiers.size())
                profileAttributes = resolveAttributes(projectAreaHandle, profileColumnIdentifiers);
            IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
            // The profile covers the displayed and merged columns, but only queryResultAttributes
            // become visible columns in the result set.
            ItemProfile<IWorkItem> profile = factory.computeProfile(profileAttributes);
            // With a token the earlier run is paged as it was sorted, and the item id column flag
            // is passed as false on this path.
            if (isParameterSet(parameters.token)) {
                final UUID token = UUID.valueOf(parameters.token);
                final IQueryResult<IResolvedResult<IWorkItem>> result = createResult(token, startIndex, maxResults, profile);
                try {
                    return converter.convertQueryResultToResultSetDTO(result, 
                        queryResultAttributes, maxResults, absoluteURIs, false, projectAreaHandle, linkConfigurationContext);
                }
                catch (final QueryExpiredException e) {
                    // proceed below
                }
            }
            // Explicit sort columns replace the query's sorting; otherwise default sort columns
            // are added only when the statement has none.
            if (isParameterSet(parameters.sortColumns)) {
                List<SortCriteria> sortCriteria = QueryUtils.createSortCriteria(parameters.sortColumns, parameters.sortDirections);
                expression = QueryUtils.createSortedStatement(expression, sortCriteria);
            }
            else {
                expression = addDefaultSorting(expression);
            }

            IQueryResult<IResolvedResult<IWorkItem>> result = createResult(projectAreaHandle, expression, startIndex, maxResults, profile);

            return converter.convertQueryResultToResultSetDTO(result, queryResultAttributes, maxResults,
                isTrue(parameters.absoluteURIs), isTrue(parameters.includeItemIdColumn), projectAreaHandle, linkConfigurationContext);
        }
        catch (final JSONException e)
        {
            throw new TeamRepositoryException(NLS.bind("Invalid JSON argument: {0}", parameters.jsonExpression), e);
        }
    }

    /**
     * Appends mapped attribute names not yet present, keeping the request order; for example
     * columns [summary, owner] with mapped names [owner, x] give [summary, owner, x].
     */
    private List<String> mergeMappedConfigurationManagementAttributeNames(
            final ILinkConfigurationContext linkConfigurationContext, final List<String> columnIdentifiers) {
        List<String> combinedColumns = new ArrayList<String>();
        combinedColumns.addAll(columnIdentifiers);
        Iterator<String> iterator = linkConfigurationContext.getMappedConfigurationManagementAttributeNames().iterator();
        while (iterator.hasNext()) {
            final String current = iterator.next();
            if (!combinedColumns.contains(current)) {
                combinedColumns.add(current);
            }
        }
        return combinedColumns;
    }

    /**
     * Only a Statement without sort criteria gets the default sort columns; a Statement with its
     * own criteria or any other expression type is returned unchanged.
     */
    private Expression addDefaultSorting(Expression expression) {
        if (expression instanceof Statement && ((Statement) expression).getSortCriteria().isEmpty()) {
            return QueryUtils.createSortedStatement(expression, AttributeHelper.DEFAULT_SORT_COLUMNS);
        }
        else {
            return expression;
        }
    }

	/**
	 * Builds a result set for a CALM query. With a token it fetches the requested page of an
	 * earlier data query, rerunning the query if the token expired; without one it runs the query
	 * and takes all rows. Each row's first column is a work item id, which is fetched in full and
	 * rendered with the requested or default columns plus, for link-type queries, a link column.
	 */
	private ResultSetDTO runCALMQuery(final CALMQuery calmQuery, final ParmsGetResultSet parameters)
    throws TeamRepositoryException
    {
        MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", IStatus.OK, //$NON-NLS-1$
            Messages.getClientString("QueryRestService.PROBLEM_RUNNING_QUERY"), null); //$NON-NLS-1$
	    ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		IDataRow[] dataRows = null;
		if(isParameterSet(parameters.token)) {
		    IQueryService queryService = getService(IQueryService.class);
		    // Token paging caps a page at 512 rows.
		    int maxResults = bounded(parameters.maxResults, 0, 512);
			int startIndex = max(0, parameters.startIndex);
			IDataQueryPage page = null;
			try {
				page = (IDataQueryPage)queryService.fetchPage(UUID.valueOf(parameters.token), startIndex, maxResults);
			} catch (QueryExpiredException e) {
				// run query and try again
	            DataQueryWrapper queryWrapper = createCALMQuery(calmQuery, parameters, status);
	            // The fresh run yields a new token; the page at the requested start is then
	            // fetched from it.
	            IDataQueryPage initalPage = queryService.queryData(queryWrapper.query, queryWrapper.parameters.toArray(), 0);
				page = (IDataQueryPage)queryService.fetchPage(initalPage.getToken(), startIndex, maxResults);
			}
			dataRows = new IDataRow[page.getSize()];
			for(int idx=0; idx<page.getSize(); idx++) {
				dataRows[idx] = page.getRow(idx);
			}
            // Start position and token come from the page so the client can continue paging from
            // it.
            resultSet.setStartIndex(page.getStartPosition());
            resultSet.setToken(page.getToken().getUuidValue());
		} else {
            DataQueryWrapper queryWrapper = createCALMQuery(calmQuery, parameters, status);
	    	// Without a token all rows of the query are taken and the start is reported as 0.
	    	IDataQueryResult results = getService(IServerQueryService.class).queryData(queryWrapper.query, queryWrapper.parameters.toArray());
	    	dataRows = results.toDataRowArray();
	        resultSet.setStartIndex(0);
		}
        
        // Total, estimate and limit are all set to the number of rows in hand for this call.
        resultSet.setTotalCount(dataRows.length);
        resultSet.setEstimatedTotal(dataRows.length);
        resultSet.setLimit(dataRows.length);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        Collection<IWorkItem> workItems = new ArrayList<IWorkItem>(dataRows.length);
        for(int idx=0; idx<dataRows.length; idx++) {
        	UUID uuid = dataRows[idx].getUUID(0);
	        IWorkItemHandle handle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(uuid, null);
	        // Each work item is fetched in a separate call with the complete profile.
	        workItems.add((IWorkItem)itemService.fetchItem(handle, IRepositoryItemService.COMPLETE));
        }
        
        List<String> columnIdentifiers = new ArrayList<String>(isParameterSet(parameters.columnIdentifiers) ?
            asList(parameters.columnIdentifiers) : AttributeHelper.DEFAULT_COLUMNS);
        // A link-type query gets an extra column showing links of that type, added after the
        // requested columns.
        if (calmQuery.getItemLinkType() != null) {
            ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(calmQuery.getItemLinkType());
            String linkAttributeId = QueryableLinkAttribute.createIdentifier(linkType.getTargetEndPointDescriptor());
            columnIdentifiers.add(linkAttributeId);
        }
        List<IQueryableAttribute> attributes = resolveAttributes(calmQuery.getProjectArea(), columnIdentifiers);
        ILinkConfigurationContext linkConfigurationContext = getWorkItemServer()
            .createLinkConfigurationContext(getWorkItemServer().getWorkItemConfiguration()
                .getConfigurationManagementContextMap(calmQuery.getProjectArea(), columnIdentifiers));
        // Rendering stops after 256 rows.
        convertToResultSetDTO(resultSet, workItems.iterator(), 
            attributes, 256, isTrue(parameters.absoluteURIs), calmQuery.getProjectArea(), linkConfigurationContext);
        if (!status.isOK())
            resultSet.getProblems().addAll(convertStatusDTOs(status));
        return resultSet;
    }
	
	/**
	 * Compiles a CALM query into a data query over work item ids. The not-linked form selects work
	 * items lacking a non-archived link of the type; the other form queries such links and selects
	 * their source items. Optional conditions add open states, a ready-for-testing state group,
	 * current iterations, work item type and a request filter, and all are limited to the project
	 * area. Federated queries then filter link targets through performCalmFilter and build a
	 * second query over the accepted targets.
	 */
	private DataQueryWrapper createCALMQuery(final CALMQuery calmQuery, final ParmsGetResultSet parameters, MultiStatus status)
    throws TeamRepositoryException
    {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        IWorkItemServer workItemServer = (IWorkItemServer)WorkItemServerLibraries.getLibrary(this, IWorkItemServer.class);
	    IWorkItemConfiguration workItemConfiguration = workItemServer.getWorkItemConfiguration();
	    final IProjectAreaHandle projectAreaHandle = calmQuery.getProjectArea();
	    BaseAuditableLinkQueryModel.AuditableLinkQueryModel qm = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
	    List<Object> queryParams = null;
        BaseWorkItemQueryModel.WorkItemQueryModel workItemQueryModel;
        IDataQuery query;
        IPredicate predicate;
        IField sourceItemId;
        // Both forms put the link type name as the first positional value.
        if (calmQuery.isLimitToNotLinked())
    	{
    		workItemQueryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
    		query = (IDataQuery)IDataQuery.FACTORY.newInstance(workItemQueryModel);
            queryParams = new ArrayList<Object>();
            queryParams.add(calmQuery.getItemLinkType());
            // work items without a non-archived link of the given type
            IPredicate linkNamePredicate = qm.name()._eq(query.newStringArg());
            linkNamePredicate = linkNamePredicate._and(qm.archived()._eq(false));
            // _exists followed by _not keeps work items for which no matching link has them as
            // source item.
            predicate = workItemQueryModel._exists(qm, workItemQueryModel.itemId(),
            		    qm.sourceRef().referencedItem().itemId(),
        				linkNamePredicate
        			)._not();
            sourceItemId = workItemQueryModel.itemId();
    	}
        else
        {
    		// Here the root is the link model and the work item model is reached through the
    		// link's source item, so work item conditions below apply to that source.
    		workItemQueryModel = (BaseWorkItemQueryModel.WorkItemQueryModel)qm.sourceRef().referencedItem()._target(BaseWorkItemQueryModel.WorkItemQueryModel.ROOT);
    		query = (IDataQuery)IDataQuery.FACTORY.newInstance(qm);
            queryParams = new ArrayList<Object>();
            queryParams.add(calmQuery.getItemLinkType());
            // non-archived links of the given type
            predicate = qm.name()._eq(query.newStringArg());
            predicate = predicate._and(qm.archived()._eq(false));
            sourceItemId = qm.sourceRef().referencedItem().itemId();
        }
        if (calmQuery.isLimitToOpenStates()) {
			ICombinedWorkflowInfos workflowInfos = workItemServer.findCombinedWorkflowInfos(projectAreaHandle, null);
			// States come from the combined workflow infos through getStateIds(5); each becomes
			// one string argument with its value appended in step.
			Identifier<IState>[] states = workflowInfos.getStateIds(5);
			List<IString> stateIds = new ArrayList<IString>(states.length);
			for (Identifier<IState> identifier : states) {
                // Creating the argument and appending its value together keeps the positional
                // values aligned with the arguments.
                stateIds.add(query.newStringArg());
                queryParams.add(identifier.getStringIdentifier());
            }
            IString[] stateIdArr = stateIds.toArray(new IString[stateIds.size()]);
            predicate = predicate._and(workItemQueryModel.internalState()._in(stateIdArr));
        }
        if (calmQuery.isLimitToReadyForTestingState())
        {
            StateGroups stateGroups = workItemConfiguration.getStateGroups(projectAreaHandle, null);
            String stateGroupId = calmQuery.getStateGroupId();
            // A missing state group id, an unknown group or an empty group is a configuration
            // error and aborts with the message from StateGroups.
            StateGroups.StateGroup stateGroup = stateGroupId != null ? stateGroups.getStateGroup(stateGroupId) : null;
            if (stateGroup == null || stateGroup.isEmpty())
                throw new TeamRepositoryException(StateGroups.getMissingConfigurationMessage(stateGroupId));
            List<Identifier<IState>> states = stateGroup.getRepositoryStateIds();
            // Empty state or resolution lists add no condition, so only the non-empty parts of the
            // group restrict results.
            if (!states.isEmpty()) {
                List<IString> stateIds = new ArrayList<IString>(states.size());
                for (Identifier<IState> identifier : states) {
                    stateIds.add(query.newStringArg());
                    queryParams.add(identifier.getStringIdentifier());
                }
                IString[] stateIdArr = stateIds.toArray(new IString[stateIds.size()]);
                predicate = predicate._and(workItemQueryModel.internalState()._in(stateIdArr));
            }
            List<Identifier<IResolution>> resolutions = stateGroup.getRepositoryResolutionIds();
            if (!resolutions.isEmpty()) {
                List<IString> resolutionIds = new ArrayList<IString>(resolutions.size());
                for (Identifier<IResolution> identifier : resolutions) {
                    resolutionIds.add(query.newStringArg());
                    queryParams.add(identifier.getStringIdentifier());
                }
                IString[] resolutionIdArr = resolutionIds.toArray(new IString[resolutionIds.size()]);
                predicate = predicate._and(workItemQueryModel.internalResolution()._in(resolutionIdArr));
            }
        }
        // Evaluation context used both for the current milestone variable and for transforming the
        // request filter below.
        final ServerEvaluationContext context = new ServerEvaluationContext(projectAreaHandle, workItemServer);
        if (calmQuery.isLimitToCurrentIteration()) {
            // Work items must target one of the current iterations that CurrentMilestoneVariable
            // evaluates to; each iteration handle becomes one argument and value.
            CurrentMilestoneVariable variable = new CurrentMilestoneVariable();
            Collection<IIterationHandle> currentIterations = variable.evaluate(context, null);
            List<IItemHandleInputArg> iterationHandles = new ArrayList<IItemHandleInputArg>(currentIterations.size());
            for (IIterationHandle identifier : currentIterations) {
                iterationHandles.add(query.newItemHandleArg());
                queryParams.add(identifier);
            }
            IItemHandleInputArg[] iterationHandleArr = iterationHandles.toArray(new IItemHandleInputArg[iterationHandles.size()]);
            IPredicate predicateIteration = workItemQueryModel.target()._in(iterationHandleArr);
            predicate = predicate._and(predicateIteration);
        }
        if (calmQuery.getFacadeTypeId() != null) {
            // The facade type id is mapped to the project's work item type through its OSLC type
            // binding; the value is appended just before its argument is created, which keeps the
            // pairing in order.
            String workItemTypeId = workItemConfiguration.getOSLCTypeBinding(projectAreaHandle, calmQuery.getFacadeTypeId(), null);
            queryParams.add(workItemTypeId);
            IPredicate typePredicate = workItemQueryModel.workItemType()._eq(query.newStringArg());
            predicate = predicate._and(typePredicate);
        }
        // The request filter is turned into an AttributeExpression and then into a predicate by
        // ASTTransformer, which receives the query and queryParams together.
        if (parameters != null && isParameterSet(parameters.filterAttribute)) {
            AttributeExpression filter = QueryFilterUtil.createFilterAttributeExpression(getAuditableServer(), projectAreaHandle,
                    parameters.filterAttribute, parameters.filterValue, isTrue((parameters.filterByExactMatch)));
            if (filter != null) {
                IPredicate filterPredicate = ASTTransformer.createPredicate(query, queryParams, workItemQueryModel,
                        filter, context, null, 0);
                predicate = predicate._and(filterPredicate);
            }
        }
        // The project area restriction is added last, so its handle is the final positional value.
        queryParams.add(projectAreaHandle);
        predicate = predicate._and(workItemQueryModel.projectArea()._eq(query.newItemHandleArg()));
        query.filter(predicate);

        // Federated queries first select the targets of all matching links, ask performCalmFilter
        // which targets pass, and then query the source work items of links whose targets passed.
        if (calmQuery.isFederatedQuery()) {
            // The selections below read link targets, which the not-linked form, rooted at work
            // items, does not have.
            Assert.isTrue(!calmQuery.isLimitToNotLinked());
            if (calmQuery.isItemLink()) {
                query.select(qm.targetRef().referencedItem().itemId());
            } else {
                query.select(qm.targetRef().uri());
            }
            final String repoUri = getAuditableServer().getPublicRepositoryURI();
            Collection<String> itemsToFilter = new HashSet<String>();
            for (IDataRow row : getService(IServerQueryService.class).queryData(query, queryParams.toArray()).toDataRowArray()) {
                // Item links are turned into absolute item URIs on this repository, so both link
                // kinds are compared as URI strings.
                if (calmQuery.isItemLink()) {
                    IItemHandle handle = IWorkItem.ITEM_TYPE.createItemHandle(row.getUUID(0), null);
                    itemsToFilter.add(Location.itemLocation(handle, repoUri).toAbsoluteUri().toString());
                }
                else
                    itemsToFilter.add(row.getString(0));
            }
            IHttpClient client = getService(IHttpService.class).getHttpClient(true);
            QueryRestServiceFilterResultsMap filteredItemsByGC = performCalmFilter(calmQuery, itemService, workItemServer, client,
                projectAreaHandle, itemsToFilter, status);
            Set<String> filteredItems = filteredItemsByGC.getAllFilteredItems();
            final Iterator<String> filteredItemsIter = filteredItems.iterator();
            IDataQuery federatedQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(qm);
            // The federated query keeps the original conditions and values and adds a membership
            // test on the link targets, whose values are pulled from the accepted set.
            List<Object> federatedParams = queryParams;
            IPredicate federatedPredicate = predicate;
            if (calmQuery.isItemLink()) {
                // Accepted item URIs are turned back into item UUIDs from the text after their
                // last slash.
                federatedPredicate = federatedPredicate._and(qm.targetRef().referencedItem().itemId()._inLargeList(new IInListValueSource<UUID>() {
                    public UUID next() throws TeamRepositoryException
                    {
                        final String resourceURI = filteredItemsIter.next();
                        return UUID.valueOf(resourceURI.substring(resourceURI.lastIndexOf('/') + 1));
                    }
                    public boolean hasNext() throws TeamRepositoryException
                    {
                        return filteredItemsIter.hasNext();
                    }
                }));
            }
            else
            {
                federatedPredicate = federatedPredicate._and(qm.targetRef().uri()._inLargeList(new IInListValueSource<String>() {
                    public String next() throws TeamRepositoryException
                    {
                        return filteredItemsIter.next();
                    }
                    public boolean hasNext() throws TeamRepositoryException
                    {
                        return filteredItemsIter.hasNext();
                    }
                }));
            }
            federatedQuery.filter(federatedPredicate);
            federatedQuery.select(qm.sourceRef().referencedItem().itemId());
            // distinct keeps one row per source work item when it has several matching links.
            federatedQuery.distinct();
            addSortCriteria(federatedQuery, projectAreaHandle, workItemQueryModel, parameters);

            // Without OSLC link type mappings the link query is the final one; otherwise
            // createFederatedPleCALMQuery narrows the result per configuration, and its query is
            // paired with an empty value list because it creates no positional arguments.
            if (!workItemServer.hasOSLCLinkTypeMappings(projectAreaHandle)) {
                return new DataQueryWrapper(federatedQuery, federatedParams);
            }
            return new DataQueryWrapper(createFederatedPleCALMQuery(calmQuery, workItemServer, filteredItemsByGC, federatedQuery, federatedParams),
                new ArrayList<Object>());
            
        }
        
        // Non-federated queries select the source item id, or the work item id in the not-linked
        // form, and drop duplicate rows.
        query.select(sourceItemId);
        query.distinct();
        addSortCriteria(query, projectAreaHandle, workItemQueryModel, parameters);
        return new DataQueryWrapper(query, queryParams);
    }

	/**
	 * Runs the link query, then keeps a work item only if one of its URI references at the link
	 * type's target end point is among the targets accepted for it: those not tied to a
	 * configuration plus those accepted for the configuration URI the work item uses for this link
	 * type. Returns a query selecting exactly the kept work item ids.
	 */
	private IDataQuery createFederatedPleCALMQuery(final CALMQuery calmQuery, final IWorkItemServer workItemServer,
        final QueryRestServiceFilterResultsMap filteredItemsByGC, IDataQuery query, List<Object> queryParams)
    throws TeamRepositoryException
    {
        IDataRow[] dataRowArray = getService(IServerQueryService.class).queryData(query, queryParams.toArray()).toDataRowArray();
        List<UUID> workItems = new ArrayList<UUID>();
        for (int idx = 0; idx < dataRowArray.length; idx++) {
            UUID uuid = dataRowArray[idx].getUUID(0);
            String wiGCForLinkType = workItemServer.getConfigurationManagementUriByLinkType(
                calmQuery.getProjectArea().getItemId().getUuidValue(), 
                uuid.getUuidValue(),
                calmQuery.getItemLinkType());
            // A missing configuration URI is replaced before the map lookup, and a present one is
            // URI-encoded with UriUtil.encode.
            wiGCForLinkType = wiGCForLinkType == null ? "" : UriUtil.encode(wiGCForLinkType);
            Collection<String> linksForGC = new ArrayList<String>();
            Collection<String> nonGcAwareFilteredItems = filteredItemsByGC.getNonGcAwareFilteredItems();
            if (nonGcAwareFilteredItems != null) {
                linksForGC.addAll(nonGcAwareFilteredItems);
            }
            Collection<String> filteredItems = filteredItemsByGC.getFilteredItems(wiGCForLinkType);
            if (filteredItems != null) {
                linksForGC.addAll(filteredItems);
            }
            if (linksForGC != null) {
                IWorkItemHandle handle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(uuid, null);
                IWorkItemReferences workItemReferences = getWorkItemServer().resolveWorkItemReferences(handle, null);
                IEndPointDescriptor targetEndPointDescriptor = ILinkTypeRegistry.INSTANCE.getLinkType(calmQuery.getItemLinkType()).getTargetEndPointDescriptor();
                List<IReference> references = workItemReferences.getReferences(targetEndPointDescriptor);
                for (IReference reference : references) {
                    if (reference.isURIReference()) {
                        IURIReference uriReference = (IURIReference)reference;
                        // Matching compares the reference's ASCII URI string; the first match is
                        // enough to keep the work item.
                        if (linksForGC.contains(uriReference.getURI().toASCIIString())) {
                            workItems.add(uuid);
                            break;
                        }
                    }
                }
            }
        }
        
        final BaseWorkItemQueryModel.WorkItemQueryModel wiqm = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
        query = (IDataQuery)IDataQuery.FACTORY.newInstance(wiqm);
        final Iterator<UUID> workItemsIter = workItems.iterator();
        IPredicate itemPredicate = wiqm.itemId()._inLargeList(new IInListValueSource<UUID>() {
            public UUID next() throws TeamRepositoryException
            {
                return workItemsIter.next();
            }
            public boolean hasNext() throws TeamRepositoryException
            {
                return workItemsIter.hasNext();
            }
        });
        query.filter(itemPredicate);
        query.select(wiqm.itemId());
        return query;
    }

	/**
	 * Protected hook that delegates to the CALM query's own filter, handing it the HTTP client and
	 * the MultiStatus that collects its problems.
	 */
	protected QueryRestServiceFilterResultsMap performCalmFilter(final CALMQuery calmQuery, final IRepositoryItemService itemService,
        final IWorkItemServer workItemServer, final IHttpClient client, final IProjectAreaHandle projectAreaHandle, Collection<String> itemsToFilter,
        MultiStatus status)
    throws TeamRepositoryException
    {
        return calmQuery.performCalmFilter(itemService, workItemServer, client, projectAreaHandle, itemsToFilter, status);
    }

	/**
	 * Adds ORDER BY fields for the requested sort columns; when none are given it writes id
	 * descending into the parameters object first. Null parameters add no ordering, and a column
	 * whose attribute has no sort field is skipped.
	 */
	@SuppressWarnings("boxing")
    private void addSortCriteria(IDataQuery query, IProjectAreaHandle projectAreaHandle, BaseWorkItemQueryModel.WorkItemQueryModel model, ParmsGetResultSet parameters)
    throws TeamRepositoryException
    {
        if (parameters != null) {
            if (!isParameterSet(parameters.sortColumns)) {
                parameters.sortColumns = new String[] { IWorkItem.ID_PROPERTY };
                parameters.sortDirections = new String[] { DESCENDING };
            }

            final List<IQueryableAttribute> orderAttributes = resolveAttributes(projectAreaHandle, asList(parameters.sortColumns));
            // Translate ascending/descending orderings to queries
            for (int i = 0; i < orderAttributes.size(); i++) {
                IQueryableAttribute orderAttribute = orderAttributes.get(i);
                if (orderAttribute != null) {
                    IField orderField = getSortField(orderAttribute, model);
                    if (orderField != null) {
                        // Only the exact string "true" sorts ascending; any other value, including
                        // null, sorts descending.
                        if (ASCENDING.equals(parameters.sortDirections[i])) {
                            query.orderByAsc(orderField);
                        }
                        else {
                            query.orderByDsc(orderField);
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Returns null when the attribute has no sort identifier. Otherwise a path from the work item
	 * model is built: a direct field is used as is, and for a reference the field named by the
	 * sort identifier on the referenced model is used.
	 */
	private IField getSortField(final IQueryableAttribute attribute, final BaseWorkItemQueryModel.WorkItemQueryModel model)
    {
        if (attribute.getSortIdentifier() == null)
            return null;
        ReferencePath path = new ReferencePath(AbstractQueryPathModel.getImplementation(model), attribute);
        if (path.isField()) {
            return path.getField();
        }
        IDynamicQueryModel reference = path.getReference();
        return reference.getField(attribute.getSortIdentifier());
    }

	@SuppressWarnings("unused")
    private String getColumnHeaderLabel(IQueryableAttribute attribute)
    {
        if ("comments".equals(attribute.getAttributeType()))
            return Messages.getClientString("QueryRestService.COMMENTS_COLUMN_NAME");
        return attribute.getDisplayName();
    }

	/**
	 * Fills one header per column, then up to maxResults rows. Each row holds the item id, numeric
	 * id and state group, plus for every column a label, an icon URL and a list of structured
	 * values, with all three lists aligned to the headers.
	 */
	@SuppressWarnings({ "unused", "boxing" })
    private void convertToResultSetDTO(ResultSetDTO result, Iterator<IWorkItem> workItems, List<IQueryableAttribute> columns, int maxResults,
        boolean absoluteURIs, final IProjectAreaHandle projectArea, final ILinkConfigurationContext linkConfigurationContext)
    throws TeamRepositoryException
    {
        IWorkItemServer workItemServer = getWorkItemServer();
        IAuditableCommon auditableCommon = getAuditableServer();
        DTOConverter converter = getService(IDTOConversionService.class).createConverter(absoluteURIs);
        final IProjectLinkingContext linkingContext = new ProjectLinkingContext(projectArea,
                getService(IRepositoryItemService.class));

        for (IQueryableAttribute column : columns) {
            ColumnHeaderDTO header = RestFactory.eINSTANCE.createColumnHeaderDTO();

            header.setAttributeId(column.getIdentifier());
            header.setAttributeType(column.getAttributeType());
            header.setLabel(column.getDisplayName());
            header.setIsOrderable(AttributeHelper.isOrderable(column));
            header.setAlignment(AttributeHelper.getAlignment(column).name());
            header.setIconOnly(AttributeHelper.showIconOnly(column));
            header.setLabelOnly(AttributeHelper.showLabelOnly(column));
            header.setWidth(AttributeHelper.getDefaultWidth(column));
            header.setColor(AttributeHelper.getColor(column));
            // Link columns also carry the converted link type in the header info.
            if (column instanceof QueryableLinkAttribute) {
                IEndPointDescriptor endPoint = ((QueryableLinkAttribute)column).getEndPointDescriptor();
                LinkTypeDTO linkType = converter.convertLinkType(endPoint, linkingContext);
                header.setInfo(linkType);
            }
            result.getHeaders().add(header);
        }

        Map<String, IServerLabelProvider> labelProviders = new HashMap<String, IServerLabelProvider>();
        Map<String, IWorkflowInfo> workflowInfos = new HashMap<String, IWorkflowInfo>();
        int i = 0;
        for (; workItems.hasNext() && i < maxResults; i++) {
            IWorkItem workItem = workItems.next();
            // Workflow infos are cached per work item type for this call; a null result is not
            // cached and is looked up again for the next item of that type.
            IWorkflowInfo workflowInfo = workflowInfos.get(workItem.getWorkItemType());
            if (workflowInfo == null) {
                workflowInfo = workItemServer.findWorkflowInfo(workItem, null);
                workflowInfos.put(workItem.getWorkItemType(), workflowInfo);
            }
            ResultRowDTO row = RestFactory.eINSTANCE.createResultRowDTO();
            row.setItemId(workItem.getItemId().getUuidValue());
            row.setId(String.valueOf(workItem.getId()));
            // Without workflow info the state group is 0.
            row.setStateGroup(workflowInfo != null ? workflowInfo.getStateGroup(workItem.getState2()) : 0);

            IWorkItemReferences references = null;
            Locale locale = getLocale();
            
            for (IQueryableAttribute attribute : columns) {
                String text = null;
                URL imageUrl = null;

                ListDTO info = RestFactory.eINSTANCE.createListDTO();

                if (attribute instanceof QueryableWorkItemAttribute) {
                    IAttribute workitemAttribute = ((QueryableWorkItemAttribute)attribute).getAttribute();

                    if (workItem.hasAttribute(workitemAttribute)) {
                        Object value = workItem.getValue(workitemAttribute);
                        // Categories show their full hierarchical name instead of going through a
                        // label provider.
                        if (value instanceof ICategoryHandle) {
                            ICategoryHandle category = (ICategoryHandle)value;
                            text = getWorkItemServer().resolveHierarchicalName(category, null);
                        }
                        else {
                            // Label providers are cached per column for this call; one is created
                            // with the workflow info of the first item that needs it, and later
                            // items set their own before use.
                            IServerLabelProvider labelProvider = labelProviders.get(attribute.getIdentifier());
                            if (labelProvider == null) {
                                labelProvider = AttributeServerLabelProviderFactory.createLabelProvider(workitemAttribute, workflowInfo, locale, workItemServer);
                                labelProviders.put(attribute.getIdentifier(), labelProvider);
                            }

                            // Item-valued columns put the item into info and leave the label
                            // empty; list-valued columns put each element into info.
                            if (AttributeTypes.isItemAttributeType(attribute.getAttributeType())) {
                                handleItemTypeAttribute(info, value, converter);
                            }
                            else if ((AttributeTypes.isItemListAttributeType(attribute.getAttributeType()))
                                || AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())
                                || ("stringList".equals(attribute.getAttributeType()))) { //$NON-NLS-1$
                                handleListTypeAttribute(info, workitemAttribute, value, converter, absoluteURIs);
                            }
                            else {
                                ((AttributeServerLabelProviderFactory.ServerLabelProvider)labelProvider).setWorkflowInfo(workflowInfo);
                                text = labelProvider.getText(value);
                                imageUrl = labelProvider.getImageUrl(value);
                            }
                        }
                    }
                }
                else if (attribute instanceof QueryableLinkAttribute) {
                    handleQueryableLinkAttribute(info, references, attribute, workItem, converter, linkConfigurationContext);
                }

                // Empty strings keep the three per-column lists the same length when a column has
                // no value or the item lacks the attribute.
                row.getLabels().add(text != null ? text : "");
                // Icons are given as absolute URLs or only as their path, following the
                // absoluteURIs flag.
                row.getIconUrls().add(imageUrl != null ? (absoluteURIs ? imageUrl.toString() : imageUrl.getPath()) : "");
                row.getInfo().add(info);
            }

            result.getRows().add(row);
        }
    }

	/**
	 * Adds one LinkDTO per reference at the column's end point; references are resolved from the
	 * work item when the argument is null.
	 */
	private void handleQueryableLinkAttribute(final ListDTO info, IWorkItemReferences references, IQueryableAttribute attribute,
    IWorkItem workItem, final DTOConverter converter, final ILinkConfigurationContext linkConfigurationContext)
            throws TeamRepositoryException
    {
        if (references == null) {
            references = getWorkItemServer().resolveWorkItemReferences(workItem, null);
        }
        QueryableLinkAttribute linkAttribute = (QueryableLinkAttribute)attribute;
        IEndPointDescriptor endPoint = linkAttribute.getEndPointDescriptor();

        for (IReference reference : references.getReferences(endPoint)) {
            LinkDTO link = converter.convertLink(reference, workItem, linkConfigurationContext);
            info.getItem().add(link);
        }
    }

	/**
	 * Values that are not item handles, including null, add nothing.
	 */
	private void handleItemTypeAttribute(final ListDTO info, Object value, final DTOConverter converter)
    {
        if (value instanceof IItemHandle)
            info.getItem().add(converter.convertToItemTypeDTO((IItemHandle)value));
    }

	private void handleApprovalsTypeAttribute(final ListDTO info, IAttribute attribute, IWorkItem workItem, final DTOConverter converter) throws TeamRepositoryException
    {
        Map<IApprovalDescriptor, Collection<IApproval>> descriptors = WorkItemApprovals.groupByApprovalDescriptors(workItem.getApprovals());
        for (final java.util.Map.Entry<IApprovalDescriptor, Collection<IApproval>> element : descriptors.entrySet()) {
            info.getItem().add(converter.convertApprovalsToItemDTO(element.getKey(), element.getValue()));
        }
    }

	@SuppressWarnings("unchecked")
	private void handleCommentsTypeAttribute(final ListDTO info, IAttribute attribute, Object value, final DTOConverter converter, boolean absoluteURIs)
    {
        if (value instanceof List) {
            List<IComment> comments = (List<IComment>)value;
            if (comments != null && !comments.isEmpty()) {
                IComment lastComment = comments.get(comments.size() - 1);
                info.getItem().add(converter.convertCommentToItemDTO(lastComment));
            }
        }
    }

	/**
	 * Converts each list element: item handles become item DTOs, identifiers become literal DTOs
	 * when the attribute is an enumeration list and the literal exists, and anything else goes
	 * through convertGeneric. Identifiers without a matching literal are dropped, and a value that
	 * is not a List adds nothing.
	 */
	@SuppressWarnings({ "boxing", "rawtypes", "unchecked" })
    private void handleListTypeAttribute(final ListDTO info, IAttribute attribute, Object value, final DTOConverter converter, boolean absoluteURIs)
    throws TeamRepositoryException
    {
        IEnumeration<? extends ILiteral> enumeration = null;
        if (AttributeTypes.isEnumerationListAttributeType(attribute.getAttributeType())) {
            final IWorkItemServer workItemServer = getWorkItemServer();
            final IAttributeHandle attributeHandle = (IAttributeHandle) attribute.getItemHandle();
            enumeration = workItemServer.resolveEnumeration(attributeHandle, null);
        }
        if (value instanceof List) {
            final List<?> listValue = (List<?>)value;
            for (final Iterator<?> iterator = listValue.iterator(); iterator.hasNext();) {
                final Object cur = iterator.next();
                if (cur instanceof IItemHandle) {
                    final IItemHandle itemHandle = (IItemHandle)cur;
                    info.getItem().add(converter.convertToItemTypeDTO(itemHandle));
                }
                else if (cur instanceof Identifier && enumeration != null) {
                    final Identifier identifier = (Identifier)cur;
                    ILiteral enumerationLiteral = ((IEnumeration)enumeration).findEnumerationLiteral(identifier);
                    if (enumerationLiteral != null) {
                        final UIItemDTO dto = converter.convertGeneric(enumerationLiteral, IDTOConversionService.NORMAL_LABELS, false);
                        info.getItem().add(dto);
                    }
                }
                else
                    info.getItem().add(converter.convertGeneric(cur, IDTOConversionService.NORMAL_LABELS, false));
            }
        }
    }

	/**
	 * Uses the statement's selected columns when it has any, otherwise the default column set.
	 */
	private List<String> getColumnIdentifiers(Expression expression)
    {
        if (expression instanceof Statement) {
            SelectClause select = ((Statement)expression).getSelectClause();
            if (select != null && select.hasColumns())
                return select.getColumnIdentifiers();
        }
        return AttributeHelper.DEFAULT_COLUMNS;
    }
	
	/**
	 * Finds the query to run by trying itemId, then id in the project area, then jsonExpression,
	 * then jsonQuery, stopping at the first one found; none found throws ItemNotFoundException. A
	 * request filter replaces the query with an unnamed filtered copy, and parameter values from
	 * JSON are set last.
	 */
	private IQueryDescriptor getQueryDescriptorFromParameters(final ParmsGetResultSet parameters) throws TeamRepositoryException, JSONException
    {
        IQueryDescriptor query = null;
        if (isParameterSet(parameters.itemId))
            query = getQueryDescriptor(parameters.itemId);
        if (query == null && isParameterSet(parameters.id)) {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            query = getQueryDescriptor(projectAreaHandle, parameters.id);
        }
        if (query == null && isParameterSet(parameters.jsonExpression)) {
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
            final JSONExpression jsonExpression = new JSONExpression(getAuditableServer(), projectAreaHandle, 
                QueryTypeRegistry.getQueryType("com.ibm.team.workitem.workItemType"));
            Term expression = jsonExpression.createExpression(parameters.jsonExpression);
            query = createQueryDescriptor(projectAreaHandle, expression);
        }
        if (query == null && isParameterSet(parameters.jsonQuery)) {
            final JSONObject queryDTO = getJSONObject(parameters.jsonQuery);
            // A jsonQuery without an expression is read as an item id reference.
            if (queryDTO.hasKey(QUERY_EXPRESSION)) {
                final IProjectAreaHandle projectAreaHandle = getProjectArea(parameters.projectAreaItemId);
                final Expression expression = getExpression(queryDTO.getJSONArray(QUERY_EXPRESSION), projectAreaHandle);
                query = createQueryDescriptor(projectAreaHandle, expression);
            }
            else
                query = getQueryDescriptor(queryDTO.getString(QUERY_ITEMID));
        }
        if (query == null)
            throw new ItemNotFoundException("");

        // The filter is built on the query's unresolved expression, and the result becomes a new
        // unnamed descriptor in the same project area.
        if (isParameterSet(parameters.filterAttribute) && parameters.filterValue != null) {
            final Expression filtered = QueryFilterUtil.createFilteredExpression(getAuditableServer(), 
                    query.getProjectArea(), query.getExpression(), parameters.filterAttribute, parameters.filterValue,
                    isTrue(parameters.filterByExactMatch));
            query = createQueryDescriptor(query.getProjectArea(), filtered);
        }
        final ParameterVariableContext context = new ParameterVariableContext();
        // Values are parsed against the query's own project area, which may differ from the one in
        // the request.
        if (query.hasParameterVariables() && parameters.jsonParameterValues != null)
            addJsonParamsToContext(context, parameters.jsonParameterValues, query.getProjectArea().getItemId().getUuidValue());
        query.setParameterValues(context);
        return query;
    }

	private void addJsonParamsToContext(final ParameterVariableContext context, String jsonParameterValues, String projectAreaItemId)
    throws JSONException, TeamRepositoryException
    {
        final IProjectAreaHandle projectAreaHandle = getProjectArea(projectAreaItemId);
        addJsonParamsToContext(context, jsonParameterValues, projectAreaHandle);
    }

	/**
	 * Each key of the JSON object names a parameter variable and its value is parsed as an
	 * attribute expression. A key whose value is absent according to hasValue is still registered,
	 * with a null value.
	 */
	private void addJsonParamsToContext(final ParameterVariableContext context, String jsonParameterValues, final IProjectAreaHandle projectAreaHandle)
    throws JSONException, TeamRepositoryException
    {
        final JSONObject variableValues = getJSONObject(jsonParameterValues);
        for (String curVariable : variableValues.keySet()) {
            final JSONExpression jsonExpression = new JSONExpression(getAuditableServer(), projectAreaHandle, 
                QueryTypeRegistry.getQueryType("com.ibm.team.workitem.workItemType"));
            Expression curValue = null;
            if (variableValues.hasValue(curVariable)) {
                curValue = jsonExpression.createAttributeExpression(
                        variableValues.getJSONObject(curVariable)).createExpression();
            }
            context.addVariableValue(curVariable, curValue);
        }
    }

	/**
	 * Creates an unsaved work item query with an empty name around the expression.
	 */
	private IQueryDescriptor createQueryDescriptor(final IProjectAreaHandle projectArea, Expression expression)
    {
        return getQueryServer().createQuery(projectArea, "com.ibm.team.workitem.workItemType", "", expression);
    }

	private IQueryDescriptor getQueryDescriptor(final String itemId)
    throws TeamRepositoryException
    {
        final IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, itemId);
        IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
        return queryDescriptor;
    }

	/**
	 * Null when no descriptor with this id exists in the project area.
	 */
	private IQueryDescriptor getQueryDescriptor(final IProjectAreaHandle projectArea, String queryId)
    throws TeamRepositoryException
    {
        IQueryDescriptorHandle handle = findQueryById(projectArea, queryId);
        if (handle == null)
            return null;
        IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
        return queryDescriptor;
    }

	/**
	 * Maps column identifiers to queryable attributes of the project area, keeping request order
	 * and dropping identifiers that do not resolve. Each identifier is first converted to its
	 * internal attribute id; for example [a, unknown, b] yields the attributes of a and b.
	 */
	private List<IQueryableAttribute> resolveAttributes(final IProjectAreaHandle projectArea, List<String> columnIdentifiers)
    throws TeamRepositoryException
    {
        ArrayList<IQueryableAttribute> columnAttributes = new ArrayList<IQueryableAttribute>(columnIdentifiers.size());
        IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
        List<IQueryableAttribute> attributes = factory.findAllAttributes(projectArea, getAuditableServer(), null);
        Map<String, IQueryableAttribute> map = createMap(attributes);
        for (String column : columnIdentifiers) {
            Identifier<IAttribute> identifier = Identifier.create(IAttribute.class, column);
            String internalIdentifier = WorkItemAttributes.getAttributeId(identifier);
            IQueryableAttribute attribute = map.get(internalIdentifier);
            if (attribute != null)
                columnAttributes.add(attribute);
        }

        return columnAttributes;
    }

	/**
	 * Indexes attributes by identifier; a later attribute with the same identifier replaces an
	 * earlier one.
	 */
	private Map<String, IQueryableAttribute> createMap(final List<IQueryableAttribute> attributes)
    {
        HashMap<String, IQueryableAttribute> map = new HashMap<String, IQueryableAttribute>();
        for (IQueryableAttribute attribute : attributes) {
            map.put(attribute.getIdentifier(), attribute);
        }
        return map;
    }

	/**
	 * Returns work item summaries either for a stored or CALM query or for a search built from
	 * request filters: ids, configuration and link types, owner names, owner id, category, state
	 * group, full text and project area. Filters of one kind are alternatives, and the kinds are
	 * combined in one Term; a request with no filter at all is rejected with the parameter help
	 * message.
	 */
	@SuppressWarnings("boxing")
    public IWorkItemSummaryPage getResults(final ParmsGetResults parms)
            throws TeamRepositoryException
    {
        // Example: startIndex -1 becomes 0 and maxResults 0 becomes Integer.MAX_VALUE, meaning no
        // limit.
        final int startIndex = parms.startIndex > 0 ? parms.startIndex : 0;
        final int maxResults = parms.maxResults > 0 ? parms.maxResults : Integer.MAX_VALUE;

        // Without a project area id, QueryUtils.findSomeProjectArea supplies one for attribute
        // lookups and for running the search.
        final IProjectAreaHandle attributeProjectArea = getAttributeProjectArea(parms.projectAreaItemId);
        final ItemProfile<IWorkItem> profile = EXECUTION_PROFILE.createExtension(Collections
                .singletonList(IWorkItem.DESCRIPTION_PROPERTY));
        final boolean absoluteUris = isTrue(parms.absoluteURIs);

        Expression expression;
        if (!isParameterSet(parms.queryItemId)) {
            LinkedList<Expression> expressions = new LinkedList<Expression>();
            if (parms.id != null) {
                LinkedList<Expression> idExpressions = new LinkedList<Expression>();
                for (Integer idValue : parms.id)
                    this.addExpression(attributeProjectArea, idExpressions, IWorkItem.ID_PROPERTY, AttributeOperation.EQUALS,
                            idValue.toString());
                this.addExpressions(expressions, idExpressions);
            }
            // Configuration filters apply only when both the URI and the link types are given;
            // without OSLC link type mappings a condition that matches nothing is added instead.
            if (parms.configurationURI != null && parms.oslcLinkTypes != null) {
                if (getWorkItemServer().hasOSLCLinkTypeMappings(attributeProjectArea)) {
                    addExpressionsForConfigurationAndLinkTypes(attributeProjectArea, parms.configurationURI, parms.oslcLinkTypes, expressions);
                }
                else {
                    nullifyExpression(attributeProjectArea, expressions);
                }
            }
            LinkedList<Expression> ownerExpressions = new LinkedList<Expression>();
            // Owner text can match several contributors by name, email or user id; each adds an
            // owner alternative, and no match adds nothing.
            List<IContributorHandle> contributorHandles = findContributors(parms.owner);
            for (IContributorHandle contributorHandle : contributorHandles) {
                this.addExpression(attributeProjectArea, ownerExpressions, IWorkItem.OWNER_PROPERTY, AttributeOperation.EQUALS,
                        contributorHandle.getItemId().getUuidValue());
            }
            this.addExpressions(expressions, ownerExpressions);
            this.addExpression(attributeProjectArea, expressions, IWorkItem.OWNER_PROPERTY, AttributeOperation.EQUALS, parms.ownerItemId);
            this.addExpression(attributeProjectArea, expressions, IWorkItem.CATEGORY_PROPERTY, AttributeOperation.IN_CATEGORY, parms.categoryItemId);
            this.addExpression(attributeProjectArea, expressions, IWorkItem.STATE_PROPERTY, AttributeOperation.EQUALS, parms.status);
            // "all" is the attribute used for the full-text contains search.
            this.addExpression(attributeProjectArea, expressions, "all", AttributeOperation.CONTAINS, parms.fullText);
            // Scoping to the project area is on unless scopeToProject is explicitly false, and it
            // adds a condition only when projectAreaItemId is set.
            if (isNullOrTrue(parms.scopeToProject)) {
                this.addExpression(attributeProjectArea, expressions, IWorkItem.PROJECT_AREA_PROPERTY, AttributeOperation.EQUALS, parms.projectAreaItemId);
            }

            if (expressions.isEmpty())
                throw new TeamRepositoryException(Messages.getClientString("QueryRestService.PARAMETER_HELP"));

            expression = new Term(0, expressions.toArray(new Expression[expressions.size()]));
        }
        else
        {
            final CALMQuery calmQuery = CALMQueries.getCALMQuery(parms.queryItemId, parms.projectAreaItemId);
            if (calmQuery != null)
                return getCALMQueryResults(calmQuery, startIndex, maxResults, profile, absoluteUris);
            final IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, parms.queryItemId);
            final IQueryDescriptor query = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
            expression = query.getResolvedExpression();
        }
        // An orderBy replaces the sorting; the direction is ascending only for "asc", and anything
        // else or nothing sorts descending.
        if (isParameterSet(parms.orderBy))
        {
            boolean ascending = isParameterSet(parms.orderDirection) ? "asc".equals(parms.orderDirection) : false; //$NON-NLS-1$
            SortCriteria sortCriteria = createSortCriteria(parms.orderBy, ascending);
            expression = QueryUtils.createSortedStatement(expression, new SortCriteria[] {sortCriteria});
        }
        // The inner createResult runs the search in the attribute project area; the outer one
        // converts the first page and passes the token on.
        return createResult(startIndex, createResult(attributeProjectArea, expression, startIndex, maxResults, profile), profile, absoluteUris);
    }

	/**
	 * Translates a configuration and semicolon-separated OSLC link types into conditions. No
	 * deliverables for the configuration adds the match-nothing condition. For each mapped
	 * attribute, the planned-for derived attribute matches work items targeting the iterations of
	 * those deliverables, and any other attribute matches work items whose attribute equals one of
	 * the deliverables.
	 */
	@SuppressWarnings("boxing")
	private void addExpressionsForConfigurationAndLinkTypes(final IProjectAreaHandle projectArea, String configurationURI, String linkTypes, final LinkedList<Expression> expressions) throws TeamRepositoryException {
        List<IDeliverableHandle> deliverables = getWorkItemServer().getDeliverablesForConfiguration(projectArea.getItemId().getUuidValue(), configurationURI);
        if (deliverables.size() == 0) {
            nullifyExpression(projectArea, expressions);
            return;
        }
        Set<String> attrIds = getAttributeIds(linkTypes.split(";"), projectArea);
        for (final String attrId : attrIds) {
            if("com.ibm.team.workitem.ple.derivedFromPlannedFor".equals(attrId)){
                LinkedList<Expression> iterationExpressions = new LinkedList<Expression>();
				IIterationHandle[] iterations = IterationsHelper.findIterationsForDeliverables(projectArea, deliverables, getWorkItemServer(), null);
				for (IIterationHandle iteration : iterations) {
					this.addExpression(projectArea, iterationExpressions, "target", AttributeOperation.EQUALS, iteration.getItemId().getUuidValue()); //$NON-NLS-1$
				}
				addExpressions(expressions, iterationExpressions);
			} else {
				LinkedList<Expression> deliverableExpressions = new LinkedList<Expression>();
				for (final IDeliverableHandle deliverable : deliverables) {
				    addExpression(projectArea, deliverableExpressions, attrId, AttributeOperation.EQUALS, deliverable.getItemId().getUuidValue());
				}
				addExpressions(expressions, deliverableExpressions);
			}
		}
	}
	
	/**
	 * Trims each link type, maps it to a link type id and then to a mapped configuration
	 * management attribute; unmapped entries are skipped and the set removes repeats.
	 */
	private Set<String> getAttributeIds(final String[] linkTypes, final IProjectAreaHandle projectArea) throws TeamRepositoryException {
            final IWorkItemConfiguration workItemConfiguration = getWorkItemServer().getWorkItemConfiguration();
            final Set<String> attrIds = new HashSet<String>();
            for (String oslcLinkType : linkTypes) {
                final String oslcLinkTypeId = getLinkTypeId(oslcLinkType.trim());
                final String attrId = workItemConfiguration.getMappedConfigurationManagementAttributeByLinkType(getAuditableServer(), projectArea, oslcLinkTypeId);
                if (attrId != null) {
                    attrIds.add(attrId);
                }
            }
            return attrIds;
	}
	
	/**
	 * Adds a condition that the project area equals a freshly generated UUID, which no existing
	 * project area carries, so the combined search returns no work items.
	 */
	private void nullifyExpression(final IProjectAreaHandle projectArea, final LinkedList<Expression> expressions) throws TeamRepositoryException{
		IQueryableAttributeFactory attributeFactory = getWorkItemQueryableAttributesFactory();
		IQueryableAttribute attribute = attributeFactory.findAttribute(projectArea, "projectArea", getAuditableServer(), null);
		AttributeType type = Utils.getValueAttributeType(attribute);
		Object value = Utils.getAttributeValue(getAuditableServer(), type, UUID.generate().getUuidValue());
		expressions.add(new AttributeExpression(attribute, AttributeOperation.EQUALS, value));
	}

	/**
	 * Expands the oslc_cm: prefix to its full namespace, then returns the link type id of the
	 * first work item link attribute whose OSLC core 2.0 property equals the result, or null when
	 * none does.
	 */
	private String getLinkTypeId(String oslcLinkType) {
		oslcLinkType = oslcLinkType.replaceFirst("oslc_cm:", "http://open-services.net/ns/cm#");
		IAttributeTypeDescriptor typeDescriptor = AttributeRegistry.getInstance().getTypeDescriptor("workItem");
		for (IAttributeDescriptor attrDescriptor : typeDescriptor.getAttributeDescriptors()) {
			if(!(attrDescriptor instanceof LinkAttributeDescriptor)) continue;
			Property linkProperty = attrDescriptor.getProperty(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20);
			if(linkProperty != null && linkProperty.toString().equals(oslcLinkType)){
				IEndPointDescriptor endpoint = ((LinkAttributeDescriptor)attrDescriptor).getEndPointDescriptor();
				return endpoint.getLinkType().getLinkTypeId();
			}
		}
		return null;
	}
	
	/**
	 * Runs the compiled CALM query to the full id list, then fetches only the requested window;
	 * for example startIndex 10 and maxResults 5 over 30 ids fetch the ids at positions 10 to 14
	 * and report a total of 30. Problems collected during filtering are attached to the page.
	 */
	@SuppressWarnings("boxing")
	private IWorkItemSummaryPage getCALMQueryResults(final CALMQuery calmQuery, final int startIndex, final int maxResults, final ItemProfile<IWorkItem> profile,
        final boolean absoluteUris)
    throws TeamRepositoryException
    {
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        MultiStatus status = new MultiStatus("com.ibm.team.workitem.service", IStatus.OK, //$NON-NLS-1$
            Messages.getClientString("QueryRestService.PROBLEM_RUNNING_QUERY"), null); //$NON-NLS-1$
        DataQueryWrapper wrapper = createCALMQuery(calmQuery, null, status);
        QueryIterator<UUID> iterator = getAuditableServer().getDataQueryIterator(wrapper.query, wrapper.parameters.toArray(),
                null, null);
        List<UUID> itemIds = iterator.toList(null);
        List<IWorkItem> workItems = new ArrayList<IWorkItem>();

        for (int i = startIndex; i < itemIds.size() && i - startIndex < maxResults; i++) {
            IWorkItemHandle workItemHandle = (IWorkItemHandle)IWorkItem.ITEM_TYPE.createItemHandle(itemIds.get(i), null);

            IWorkItem workItem = (IWorkItem)itemService.fetchItem(workItemHandle, IRepositoryItemService.COMPLETE);
            workItems.add(workItem);
        }

        final WorkItemSummaryPage page = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemSummaryPage();
        page.setStartIndex(startIndex);
        page.setTotalQueryResultCount(itemIds.size());
        UIItemConverter converter = UIItemConverter.getInstance(getWorkItemServer(), null);

        for (IWorkItem workItem : workItems) {
            WorkItemSummaryDTO workItemSummaryDTO = converter.getSummaryDTOforWorkItem(workItem, profile, absoluteUris);
            page.getWorkItemSummaryDTOs().add(workItemSummaryDTO);
        }
        if (!status.isOK())
            page.getProblems().addAll(convertStatusDTOs(status));
        return page;
    }

	private IProjectAreaHandle getAttributeProjectArea(final String projectAreaItemId)
    throws TeamRepositoryException
    {
        if (isParameterSet(projectAreaItemId))
            return getProjectArea(projectAreaItemId);
        return QueryUtils.findSomeProjectArea(getAuditableServer(), null);
    }
    
	/**
	 * Adds one condition when the parameter is set. A state parameter is a status group name
	 * turned into a StatusVariable; other parameters are converted to the attribute's value type.
	 * Unknown state groups and values that do not convert are rejected.
	 */
	private void addExpression(final IProjectAreaHandle projectArea, final List<Expression> expressions, final String attributeIdentifier, final AttributeOperation operator,
            final String parameter)
    throws TeamRepositoryException
    {
        if (!isParameterSet(parameter))
            return;
        IQueryableAttributeFactory attributeFactory = getWorkItemQueryableAttributesFactory();
        IQueryableAttribute attribute = attributeFactory.findAttribute(projectArea, attributeIdentifier, getAuditableServer(), null);

        if (IWorkItem.STATE_PROPERTY.equals(attribute.getIdentifier()))
        {
            StatusVariable variable = getStateVariable(parameter);
            if (variable == null)
                throw new TeamRepositoryException(NLS.bind("Unknown status group: {0}", parameter));
            expressions.add(new VariableAttributeExpression(attribute, operator, (IAttributeVariable)variable));
        }
        else {
            AttributeType type = Utils.getValueAttributeType(attribute);
            Object value = Utils.getAttributeValue(getAuditableServer(), type, parameter);
            if (value == null)
                throw new TeamRepositoryException(NLS.bind("Unknown value: {0}",parameter));
            expressions.add(new AttributeExpression(attribute, operator, value));
        }
    }
	
	/**
	 * No conditions add nothing, one condition is added as is, and several are wrapped into one
	 * Term with operator code 1.
	 */
	private void addExpressions(final List<Expression> expressions, final List<Expression> conditions)
    {
        if (conditions.isEmpty())
            return;
        if (conditions.size() == 1)
            expressions.add(conditions.get(0));
        else
            expressions.add(new Term(1, conditions.toArray(new Expression[conditions.size()])));
    }

    /**
     * Maps status group names to StatusVariable codes: open 1, progress 4, incomplete 5, closed 2;
     * any other name yields null, which addExpression rejects.
     */
    private StatusVariable getStateVariable(final String identifier)
    {
        if ("open".equals(identifier))
            return new StatusVariable(1);
        if ("progress".equals(identifier))
            return new StatusVariable(4);
        if ("incomplete".equals(identifier))
            return new StatusVariable(5);
        if ("closed".equals(identifier))
            return new StatusVariable(2);
        return null;
    }

	/**
	 * Deletes the stored query with the given UUID through the query server.
	 */
	public void postDeleteQuery(final ParmsDeleteQuery parms)
            throws TeamRepositoryException
    {
        IQueryDescriptorHandle handle = (IQueryDescriptorHandle)createItemHandle(IQueryDescriptor.ITEM_TYPE, parms.uuid);
        getQueryServer().delete(handle, null);
    }

	/**
	 * Lists the personal queries of one owner, including parameterized ones, sorted by name.
	 * "current" means the caller and any other value except "all" is read as a contributor UUID;
	 * null or "all" leaves no owner, which the assertion then rejects.
	 */
	public QueryDTO[] getQueriesForOwner(final ParmsGetQueriesForOwner parms)
	throws TeamRepositoryException
	{
		final boolean includeCount = isTrue(parms.includeCount);
		IContributorHandle ownerHandle = null;
		
		if (parms.ownerItemId != null && !parms.ownerItemId.equals("all")) {
			if (parms.ownerItemId.equals("current")) {
				ownerHandle = getAuthenticatedContributor();
			} else
				ownerHandle = (IContributorHandle)createItemHandle(IContributor.ITEM_TYPE, parms.ownerItemId);
		}
		
		Assert.isNotNull(ownerHandle);
		final IProjectAreaHandle projectAreaHandle = getProjectArea(parms.projectAreaItemId);
        List<IQueryDescriptor> queries = findPersonalQueries(projectAreaHandle, ownerHandle, true);
		return createQueryDTOs(queries, true, false, includeCount);
	}

	/**
	 * Collects the queries shared with the caller personally, with the caller's team areas and
	 * with the project area, sorted by name. Guests get only queries whose expressions use neither
	 * the currentUser nor the my categories variable.
	 */
	@SuppressWarnings("boxing")
	public QueryDTO[] getPredefinedQueries(final ProjectAreaParameterWrapper parms)
			throws TeamRepositoryException
	{
		final IProjectAreaHandle projectAreaHandle = getProjectArea(parms.projectAreaItemId);
		final boolean isGuest = getAuthenticatedContributor().getItemId().equals(Contributor.GUEST_UUID);
		final boolean includeCount = isTrue(parms.includeCount);
		
		ArrayList<IAuditableHandle> sharingTargets = new ArrayList<IAuditableHandle>(getTeamAreaSharingTargets(projectAreaHandle,
                getAuthenticatedContributor()));
        sharingTargets.add(projectAreaHandle);
		List<IQueryDescriptor> sharedQueries = new ArrayList<IQueryDescriptor>();
		List<IQueryDescriptor> queries = getQueryServer().findSharedQueries(projectAreaHandle,
				sharingTargets, "com.ibm.team.workitem.workItemType",
				IQueryDescriptor.FULL_PROFILE, null);
		List<IQueryDescriptor> personallyShared = getSharedQueries(projectAreaHandle, getAuthenticatedContributor(), true);
		
		sharedQueries.addAll(personallyShared);
		sharedQueries.addAll(queries);
		
		if (isGuest) {
			ArrayList<IQueryDescriptor> filtered = new ArrayList<IQueryDescriptor>(sharedQueries.size());
			for (IQueryDescriptor query : sharedQueries) {
				if (!(QueryUtils.containsVariable(query.getExpression(), "currentUser") ||
						QueryUtils.containsVariable(query.getExpression(), "my categories")))
					filtered.add(query);
			}
			return createQueryDTOs(filtered, true, false, includeCount);
		}
		return createQueryDTOs(sharedQueries, true, false, includeCount);
	}

	/**
	 * Returns the predefined recently created query of the project area, or null when there is
	 * none; the iterator is closed in finally.
	 */
	public QueryDTO getDefaultQuery(final ProjectAreaParameterWrapper parms)
			throws TeamRepositoryException {
        final IProjectAreaHandle projectArea = getProjectArea(parms.projectAreaItemId);
        QueryIterator<IQueryDescriptorHandle> iterator = WorkItemQueries.queryDescriptorById(getAuditableServer(),
            projectArea, "com.ibm.team.workitem.queries.predefined.recentlyCreated"); //$NON-NLS-1$
        try {
            if (!iterator.hasNext(null))
                return null;
            IQueryDescriptorHandle handle = iterator.next(null);
            IQueryDescriptor queryDescriptor = (IQueryDescriptor)getAuditableServer().resolveAuditable(handle, IQueryDescriptor.FULL_PROFILE, null);
            return createQueryDTO(queryDescriptor, false, false);
        }
        finally {
            iterator.close();
        }
	}
	
    /**
     * Builds an expression from expression DTOs: the values of one DTO become alternatives in a
     * Term with code 1 (a single value stands alone and none adds nothing), and all DTOs go into a
     * Term with code 0. Project area and work item type restrictions are then added through
     * QueryUtils.
     */
    private Expression getExpression(final JSONArray expressionDTOs, final IProjectAreaHandle projectAreaHandle)
    throws JSONException, TeamRepositoryException
    {
        ArrayList<Expression> andExpressions = new ArrayList<Expression>();
        for (int i=0; i<expressionDTOs.length(); i++) {
            final JSONObject expressionDTO = expressionDTOs.getJSONObject(i);
            IQueryableAttribute attribute = getAttributeFromExpressionDTO(projectAreaHandle, expressionDTO);
            AttributeOperation operator = getOperator(expressionDTO);
            Object[] values = getValues(projectAreaHandle, expressionDTO);
            ArrayList<Expression> orExpressions = new ArrayList<Expression>();
            for (int j=0; j<values.length; j++) {
                AttributeExpression expression;
                if (values[j] instanceof IAttributeVariable)
                    expression = new VariableAttributeExpression(attribute, operator, (IAttributeVariable)values[j]);
                else
                    expression = new AttributeExpression(attribute, operator, values[j]);
                orExpressions.add(expression);
            }
            if (orExpressions.size() == 1)
                andExpressions.add(orExpressions.get(0));
            else if (orExpressions.size() > 1)
                andExpressions.add(new Term(1, orExpressions.toArray(new Expression[orExpressions.size()])));
        }
        Expression rawExpression = new Term(0, andExpressions.toArray(new Expression[andExpressions.size()]));
        Expression projectAreaExpression = QueryUtils.createProjectAreaExpression(getAuditableServer(), projectAreaHandle, null);
        Expression typeExpression = QueryUtils.createTypeCategoryExpression(getAuditableServer(), projectAreaHandle, "com.ibm.team.workitem.workItemType", null);
        
        return QueryUtils.addRestrictions(rawExpression, projectAreaExpression, typeExpression);
    }

	private IQueryableAttribute getAttributeFromExpressionDTO(final IProjectAreaHandle projectArea, final JSONObject expressionDTO) throws JSONException, TeamRepositoryException {
        return getAttributeFromAttributeDTO(projectArea, expressionDTO.getJSONObject(EXPRESSION_ATTRIBUTE));
	}
	
	/**
	 * Looks up the attribute by id; when the factory finds none, the id is read as the UUID of a
	 * stored attribute, which is resolved and wrapped as a queryable attribute.
	 */
	private IQueryableAttribute getAttributeFromAttributeDTO(final IProjectAreaHandle projectArea, final JSONObject attributeDTO) throws JSONException, TeamRepositoryException{
        String attributeId = attributeDTO.getString(UI_ITEM_ID);
        IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
        IQueryableAttribute attribute = factory.findAttribute(projectArea, attributeId, getAuditableServer(), new NullProgressMonitor());
        if (attribute == null)
        {
            final IAuditableServer auditableServer = getAuditableServer();
            IAuditableHandle handle = auditableServer.createAuditableHandle(IAttribute.ITEM_TYPE, UUID.valueOf(attributeId), null);
            IAttribute att = (IAttribute)auditableServer.resolveAuditable(handle, IAttribute.FULL_PROFILE, null);
            return new QueryableWorkItemAttribute(att);
        }

        return attribute;
	}

	private AttributeOperation getOperator(final JSONObject expressionDTO) throws JSONException{
        String operatorId = expressionDTO.getJSONObject(EXPRESSION_OPERATOR).getString(UI_ITEM_ID);
        return AttributeOperation.find(operatorId);
	}

	/**
	 * Converts each value DTO: items typed "variable" become attribute variables with their
	 * optional arguments, and others are trimmed and converted to the attribute's value type. The
	 * attribute is looked up again from the DTO.
	 */
	private Object[] getValues(final IProjectAreaHandle projectArea, final JSONObject expressionDTO) throws JSONException, TeamRepositoryException{
        IQueryableAttribute attribute = getAttributeFromExpressionDTO(projectArea, expressionDTO);
        AttributeType attributeType = Utils.getValueAttributeType(attribute);
        JSONArray jsonValues = expressionDTO.getJSONArray(EXPRESSION_VALUES);
        ArrayList<Object> values = new ArrayList<Object>(jsonValues.length());
        for (int j=0; j<jsonValues.length(); j++) {
            final JSONObject jsonValue = jsonValues.getJSONObject(j);
            String valueString = jsonValue.getString(UI_ITEM_ID);
            if (jsonValue.hasKey(UI_ITEM_TYPE) && "variable".equals(jsonValue.getString(UI_ITEM_TYPE))) {
                String args = jsonValue.hasKey(UI_ITEM_ARGS) ? jsonValue.getString(UI_ITEM_ARGS) : null;
                IAttributeVariable<?> variable = AttributeVariableFactory.getInstance().getVariable(valueString);
                variable.setArguments(args);
                values.add(variable);
            }
            else {
                Object value = Utils.getAttributeValue(getAuditableServer(), attributeType, valueString.trim());
                values.add(value);
            }
        }

        return values.toArray();
	}

	/**
	 * The id is the attribute's path string as built by QueryableAttributePath.
	 */
	private UIItemDTO createAttributeDTO(final IQueryableAttribute attribute) {
        final UIItemDTO dto = RestFactory.eINSTANCE.createUIItemDTO();
        dto.setLabel(attribute.getDisplayName());
        dto.setId(QueryableAttributePath.createPathString(attribute));
        return dto;
	}

	/**
	 * The label is localized for the client locales.
	 */
	private UIItemDTO createOperatorDTO(final AttributeOperation operator) {
        final UIItemDTO dto = RestFactory.eINSTANCE.createUIItemDTO();
        dto.setLabel(operator.getDisplayName(LocalizationContext.createCustomContext(getClientLocales())));
        dto.setId(operator.getIdentifier());
        return dto;
	}


	/**
	 * Builds an expression DTO; null values give one with only attribute and operator. Attributes
	 * that are not work item attributes convert each value directly: variables through
	 * UIItemConverter, handles by their UUID, others by toString. Work item attributes resolve
	 * handle values first and convert all values with the attribute.
	 */
	private ExpressionDTO createExpressionDTO(final IProjectAreaHandle projectArea, final IQueryableAttribute attribute, final AttributeOperation operator, Object[] values)
	        throws TeamRepositoryException {
        final ExpressionDTO expressionDTO = RestFactory.eINSTANCE.createExpressionDTO();
        expressionDTO.setAttribute(createAttributeDTO(attribute));
        expressionDTO.setOperator(createOperatorDTO(operator));
        if (values == null)
            return expressionDTO;
        if (!(attribute instanceof QueryableWorkItemAttribute)) {
            for (Object object : values) {
                UIItemDTO dto;
                if (object instanceof IAttributeVariable)
                {
                    UIItemConverter converter = UIItemConverter.getInstance(getWorkItemServer(), getLocale());
                    dto = converter.convertVariableToDTO((IAttributeVariable)object);
                }
                else
                {
                    dto = RestFactory.eINSTANCE.createUIItemDTO();
                    String id;
                    if (object instanceof IItemHandle)
                        id = ((IItemHandle)object).getItemId().getUuidValue();
                    else
                        id = object.toString();
                    dto.setId(id);
                    dto.setLabel(object.toString());
                    dto.setItemType(attribute.getAttributeType());
                }
                expressionDTO.getValues().add(dto);
            }
            return expressionDTO;
        }

        final IAttribute workItemAttribute = ((QueryableWorkItemAttribute)attribute).getAttribute();
        Object[] valuesToConvert = resolveIfNeeded(values);
        UIItemDTO[] dtos = UIItemConverter.getInstance(getWorkItemServer(), getLocale()).convertToDTOs(workItemAttribute, valuesToConvert, false, false);
        expressionDTO.getValues().addAll(Arrays.asList(dtos));
        return expressionDTO;
	}

	/**
	 * Flattens an expression into a list of expression DTOs: a binary attribute expression becomes
	 * one DTO, Terms are walked in order, a Statement is handled through its conditions, and other
	 * types are logged and skipped. Unary operations produce no DTO, a Term without children
	 * throws, and the grouping of Terms is not kept.
	 */
	@SuppressWarnings("unchecked")
	private Collection<ExpressionDTO> createExpressionDTOs(final IProjectAreaHandle projectAreaHandle, final Expression expression) throws TeamRepositoryException
    {
        final List<ExpressionDTO> dtos = new LinkedList<ExpressionDTO>();
        if (expression instanceof AttributeExpression)
        {
            AttributeExpression aex = (AttributeExpression)expression;
            if (!aex.getOperation().isUnary())
            {
                Object value = aex.getValue();
                Object[] values = value == null ? null : new Object[] {value};

                dtos.add(createExpressionDTO(projectAreaHandle, resolveAttribute(projectAreaHandle, aex.getAttributeIdentifier()), aex.getOperation(), values));
            }
        }
        else if (expression instanceof Term)
        {
            Term term = (Term)expression;
            final List<Expression> expressions = term.getExpressions();
            if (expressions.isEmpty())
                throw new TeamRepositoryException("Invalid expression");
            for (final Iterator<Expression> iter = expressions.iterator(); iter.hasNext();)
            {
                final Expression cur = iter.next();
                dtos.addAll(createExpressionDTOs(projectAreaHandle, cur));
            }
        }
        else if (expression instanceof Statement)
            return createExpressionDTOs(projectAreaHandle, ((Statement)expression).getConditions());
        else
        {
            getLog().error(NLS.bind("Cannot handle expression type: {0}",expression.getClass().getName()));
        }
        return dtos;
    }

	/**
	 * Converts a stored or unsaved descriptor to a DTO; null gives null. Unset fields are left out
	 * except the name, which defaults to empty. Expression DTOs are included for parameterized
	 * queries and otherwise only on request; counting runs the query; export links are added only
	 * for saved queries; sort criteria fall back to the defaults.
	 */
	@SuppressWarnings("boxing")
	private QueryDTO createQueryDTO(IQueryDescriptor queryDescriptor, boolean includeExpression, boolean includeCount) throws TeamRepositoryException
    {
        if (queryDescriptor == null)
            return null;
        // The cast assumes the QueryDescriptor implementation, whose isSet methods tell unset
        // fields apart.
        final QueryDescriptor query = (QueryDescriptor)queryDescriptor;

        QueryDTO queryDTO = RestFactory.eINSTANCE.createQueryDTO();
        queryDTO.setName("");
        
        if (query.isSetItemId())
            queryDTO.setItemId(query.getItemId().getUuidValue());
        if (query.isSetProjectArea())
            queryDTO.setProjectAreaItemId(query.getProjectArea().getItemId().getUuidValue());
        if (query.isSetName())
            queryDTO.setName(query.getName());
        if (query.isSetDescription())
            queryDTO.setDescription(query.getDescription());
        // Tags are parsed and rewritten as comma-separated values.
        if (query.isSetTags()) {
            Collection<String> tagCollection = new ArrayList<String>();
            SeparatedStringList.parse(tagCollection, query.getTags());
            queryDTO.setTags(SeparatedStringList.toCommaSeparatedValue(tagCollection));
        }

        queryDTO.setIsEditable(true);
        queryDTO.setHasParameters(query.hasParameterVariables());
        if (queryDTO.getHasParameters() || (query.isSetInternalExpression() && includeExpression))
        {
            Expression expression = QueryUtils.removeRestrictions(query.getExpression());
            if (expression != null)
            {
                final IProjectAreaHandle projectAreaHandle = queryDescriptor.getProjectArea();
                queryDTO.getExpression().addAll(createExpressionDTOs(projectAreaHandle, expression));
            }
        }
        if (includeCount){	// counting runs the query on the server
			final int count = getCount(queryDescriptor);
			queryDTO.setCurrentCount(count);
		}

        if (! queryDescriptor.isNewItem()) {
            // Both export links are built from the request's repository URL and stored as relative
            // URLs.
            Location csvExportLink = ExportLocations.createExportLocation(queryDescriptor, ExportLocations.ExportType.CSV, null, getRequestRepositoryURL());
            queryDTO.setCsvExportLink(RestUtils.createRelativeLocationURL(csvExportLink));
            Location htmlExportLink = ExportLocations.createExportLocation(queryDescriptor, ExportLocations.ExportType.HTML, null, getRequestRepositoryURL());
            queryDTO.setHtmlExportLink(RestUtils.createRelativeLocationURL(htmlExportLink));
        }
        // Example: a query without sort criteria reports the entries of
        // AttributeHelper.DEFAULT_SORT_COLUMNS.
        List<SortCriteria> sortCriteria = QueryUtils.getSortCriteria(queryDescriptor.getExpression());
        if(sortCriteria.isEmpty())
        	sortCriteria = AttributeHelper.DEFAULT_SORT_COLUMNS;
        for (SortCriteria criteria : sortCriteria) {
			SortCriteriaDTO sortCriteriaDto = RestFactory.eINSTANCE.createSortCriteriaDTO();
			sortCriteriaDto.setAttributeId(criteria.getAttributeIdentifier());
			sortCriteriaDto.setIsAscending(criteria.isAscending());
			queryDTO.getSortCriterias().add(sortCriteriaDto);
		}
        
        return queryDTO;
    }


	private int getCount(IQueryDescriptor queryDescriptor) throws TeamRepositoryException {
		return getQueryServer().countQueryResults(queryDescriptor, null);
	}

	/**
	 * Converts the non-null descriptors and optionally sorts them by name; each element of result
	 * must be an IQueryDescriptor or the cast fails.
	 */
	@SuppressWarnings("boxing")
    private QueryDTO[] createQueryDTOs(Iterable<?> result, boolean sort, boolean includeExpression, boolean includeCount) throws TeamRepositoryException
    {
        ArrayList<QueryDTO> dtos = new ArrayList<QueryDTO>();
        for (Object next : result)
        {
            IQueryDescriptor query = (IQueryDescriptor)next;
            if (query != null)
                  dtos.add(createQueryDTO(query, includeExpression, includeCount));
        }
        if (sort)
        {
            final Collator collator = Collator.getInstance(getLocale());
            Collections.sort(dtos, new Comparator<QueryDTO>() {
				public int compare(QueryDTO o1, QueryDTO o2) {
		            return collator.compare(o1.getName(), o2.getName());
				}
            });
        }
        return dtos.toArray(new QueryDTO[dtos.size()]);
    }
	
	/**
	 * Lists the project area's templates with their variable attributes, mapping each public
	 * attribute identifier to the internal one. Templates that raise IllegalFormatException while
	 * being read are left out.
	 */
	public WorkItemTemplateDTO[] getWorkItemTemplates(final ParmsGetWorkItemTemplates parms) throws TeamRepositoryException
	{

		final IWorkItemTemplateService templateService = (IWorkItemTemplateService)getService(IWorkItemTemplateService.class);
		final IWorkItemServer workItemServer = getWorkItemServer();
		final IDTOConversionService conversionService = getService(IDTOConversionService.class);

        final IIdentifierMapping mapping = IdentifierMapping.create(WorkItemTemplateIdentifierRegistry.class);
        final IProjectAreaHandle projectArea = getProjectArea(parms.projectAreaItemId);
        final String[] templateIds = templateService.getAvailableTemplates(projectArea);
        final List<WorkItemTemplateDTO> templateDTOs = new ArrayList<WorkItemTemplateDTO>(templateIds.length);
        for (String templateId : templateIds) {
            try {
                final IWorkItemTemplateHandle template = getWorkItemTemplate(templateService, projectArea, templateId);
                final WorkItemTemplateDTO templateDTO = RestFactory.eINSTANCE.createWorkItemTemplateDTO();
                templateDTO.setProjectAreaItemId(parms.projectAreaItemId);
                templateDTO.setId(template.getId());
                templateDTO.setLabel(template.getName());
                templateDTO.setDescription(template.getDescription() != null ? template.getDescription() : ""); //$NON-NLS-1$
                for (com.ibm.team.workitem.common.template.IAttributeVariable variable : template.getVariables()) {
                    final Identifier<IPublicAttribute> publicAttributeId = variable.getIdentifier();

                    final String internalAttributeId = mapping.getInternalIdentifier(publicAttributeId).getStringIdentifier();
                    final IAttribute attribute = workItemServer.findAttribute(projectArea, internalAttributeId, null);
                    final AttributeDTO attributeDTO = conversionService.convertAttribute(attribute);
                    templateDTO.getAttributeVariables().add(attributeDTO);
                }
                templateDTOs.add(templateDTO);
            }
            catch (final IllegalFormatException e) {
                // ignore
            }
        }
        return templateDTOs.toArray(new WorkItemTemplateDTO[templateDTOs.size()]);
	}

	/**
	 * Instantiates a template and returns an unsaved query that finds the new work items by id.
	 * attributeIds and values are parallel arrays and must have equal length; each template
	 * variable takes the value found for its internal attribute id. Repository errors become an
	 * error report instead of an exception.
	 */
	public OperationReportDTO postInstantiateWorkItemTemplate(final ParmsInstantiateWorkItemTemplate parms) {

        final OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
	    try {
    		final IWorkItemTemplateService templateService = (IWorkItemTemplateService) getService(IWorkItemTemplateService.class);
    		final IDTOConversionService conversionService = (IDTOConversionService)getService(IDTOConversionService.class);
    		final IAuditableCommon auditableCommon = getAuditableServer();
            final IProjectAreaHandle projectArea = getProjectArea(parms.projectAreaItemId);
            final IWorkItemTemplateHandle template = getWorkItemTemplate(templateService, projectArea, parms.templateId);
    
    	    String[] variables = new String[0];
            if (isParameterSet(parms.attributeIds) && isParameterSet(parms.values)) {
                Assert.isLegal(parms.attributeIds.length == parms.values.length);
                final IIdentifierMapping mapping = IdentifierMapping.create(WorkItemTemplateIdentifierRegistry.class);
                final Map<com.ibm.team.workitem.common.template.IAttributeVariable, Object> variablesParameter = new HashMap<com.ibm.team.workitem.common.template.IAttributeVariable, Object>();
                for (com.ibm.team.workitem.common.template.IAttributeVariable variable : template.getVariables()) {
                    final Identifier<IPublicAttribute> publicAttributeId = variable.getIdentifier();
                    final String internalAttributeId = mapping.getInternalIdentifier(publicAttributeId).getStringIdentifier();
                    final String value = RestUtils.findValue(internalAttributeId, parms.attributeIds, parms.values);
                    variablesParameter.put(variable, value);
                }
                variables = WorkItemTemplateSerializable.serializeVariableValues(variablesParameter);
            }
            int[] workItemIds = templateService.instantiateTemplate(template.getId(), variables, projectArea);
            IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
            final IQueryableAttribute idAttribute = factory.findAttribute(projectArea, IWorkItem.ID_PROPERTY, auditableCommon, null);
            // Example: new ids 7 and 9 give id equals 7 OR id equals 9, then scoped to the project
            // area.
            Term term = new Term(Term.Operator.OR);
            for (int curId : workItemIds) {
                term.add(new AttributeExpression(idAttribute, AttributeOperation.EQUALS, Integer.valueOf(curId)));
            }
            Expression expression = QueryUtils.scopeToProjectArea(auditableCommon, term, projectArea, null);
            final IQueryDescriptor templateResultQuery = getQueryServer().createQuery(projectArea, "com.ibm.team.workitem.workItemType", template.getName(),
                    expression);
            EditableQueryDTO queryDTO = conversionService.convertQuery(templateResultQuery);
            queryDTO.setItemId("");
            operationReportDTO.setSeverity(IStatus.OK);
            operationReportDTO.setQuery(queryDTO);
        } catch (TeamRepositoryException e) {
            operationReportDTO.setSeverity(IStatus.ERROR);
            operationReportDTO.setMessage(e.getLocalizedMessage());
        }
        return operationReportDTO;
	}

	/**
	 * The service returns the template as an object array, which is deserialized into a handle.
	 */
	private IWorkItemTemplateHandle getWorkItemTemplate(final IWorkItemTemplateService templateService, final IProjectAreaHandle projectArea, final String templateId) throws TeamRepositoryException {
        final Object[] handle = templateService.getTemplate(templateId, projectArea);
        return WorkItemTemplateSerializable.deserializeTemplateHandle(handle);
    }

	/**
	 * Uses the first client locale, so getClientLocales must yield at least one element.
	 */
	private Locale getLocale()
    {
        return getClientLocales().nextElement();
    }

	/**
	 * New queries start with the state matching StatusVariable(1), the same code getStateVariable
	 * uses for "open".
	 */
	private Expression getInitialExpression(final IProjectAreaHandle projectArea)
            throws TeamRepositoryException
    {
        IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
        final IQueryableAttribute stateAttribute = factory.findAttribute(projectArea, IWorkItem.STATE_PROPERTY, getAuditableServer(), null);
        return new VariableAttributeExpression(stateAttribute, AttributeOperation.EQUALS, (IAttributeVariable)new StatusVariable(1));
    }
    
    /**
     * Replaces auditable handles with their resolved items in one call, using a full profile of
     * the first handle's item type. Non-handles keep their order and come first, resolved items
     * follow, and unresolved ones are dropped; for example [h1, "x", h2] becomes ["x", item1,
     * item2].
     */
    @SuppressWarnings("boxing")
    private Object[] resolveIfNeeded(Object[] values)
    throws TeamRepositoryException
    {
        ArrayList<Object> result = new ArrayList<Object>(values.length);
        ArrayList<IAuditableHandle> toResolve = new ArrayList<IAuditableHandle>();
        for (Object value : values) {
            if (value instanceof IAuditableHandle)
                toResolve.add((IAuditableHandle)value);
            else
                result.add(value);
        }
        if (!toResolve.isEmpty()) {
            List<IAuditable> resolved = getAuditableServer().resolveAuditables(toResolve, ItemProfile
                    .createFullProfile(toResolve.get(0).getItemType()), null);
            for (IAuditable auditable : resolved) {
                if (auditable != null)
                    result.add(auditable);
            }
        }

        return result.toArray();
	}

	/**
	 * Reads every team area that the query returns for the contributor and project area into a
	 * list.
	 */
	private List<ITeamAreaHandle> getTeamAreaSharingTargets(final IProjectAreaHandle projectArea, final IContributorHandle contributorHandle) throws TeamRepositoryException {
        IProgressMonitor monitor = new NullProgressMonitor();
        QueryIterator<ITeamAreaHandle> iterator = WorkItemQueries.teamAreasByContributorAndProjectArea(getAuditableServer(), contributorHandle, projectArea);
        return iterator.toList(monitor);
    }
    
	/**
	 * An unset value yields no contributors. Otherwise it finds contributors whose name, email
	 * address or user id equals the text exactly, within the public context ids.
	 */
	private List<IContributorHandle> findContributors(final String contributorNamedPart) throws TeamRepositoryException{

        if (!isParameterSet(contributorNamedPart))
            return Collections.emptyList();
        BaseContributorQueryModel.ContributorQueryModel contributor = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(contributor);
        IStringInputArg arg = query.newStringArg();
        query.filter(contributor.name()._eq(arg)._or(contributor.emailAddress()._eq(arg))._or(contributor.userId()._eq(arg)));
        QueryIterator<IContributorHandle> iterator = getAuditableServer().getItemQueryIterator(query, 
            new Object[] {contributorNamedPart}, QueryUtils.getPublicContextIds(), null);
        return iterator.toList(null);
	}

	/**
	 * Unlike resolveAttributes, an unknown identifier is an error here.
	 */
	private IQueryableAttribute resolveAttribute(final IProjectAreaHandle projectArea, String identifier) throws TeamRepositoryException {

        IQueryableAttributeFactory factory = getWorkItemQueryableAttributesFactory();
        IQueryableAttribute attribute = factory.findAttribute(projectArea, identifier, getAuditableServer(), null);
        if (attribute == null)
            throw new TeamRepositoryException(NLS.bind("Unsupported attribute: {0}",identifier));
        return attribute;
    }

	private IAuditableServer getAuditableServer()
    {
        return getService(IAuditableServer.class);
    }

	private IQueryServer getQueryServer()
    {
        return getService(IQueryServer.class);
    }

	/**
	 * The library is looked up through the auditable server on each call.
	 */
	private IWorkItemServer getWorkItemServer()
    {
        return WorkItemServerLibraries.getLibrary(getAuditableServer(), IWorkItemServer.class);
    }

	private IProjectAreaHandle getProjectArea(final String projectAreaItemId)
    {
        return RestUtils.getProjectArea(projectAreaItemId);
    }

	private JSONObject getJSONObject(final String jsonString)
    throws JSONException
    {
        return new JSONObject(jsonString);
    }

	/**
	 * Parses the UUID string and builds a handle without any state.
	 */
	private IItemHandle createItemHandle(IItemType itemType, String uuidValue)
    {
        UUID itemId = UUID.valueOf(uuidValue);
        return itemType.createItemHandle(itemId, null);
    }
    
	/**
	 * Returns one DTO per child status with its severity, message and, when present, the exception
	 * message as detail; an OK status or one without children gives an empty list.
	 */
	private Collection<StatusDTO> convertStatusDTOs(MultiStatus status) {
	    final IStatus[] children = status.getChildren();
	    if (status.isOK() || children.length == 0)
	        return Collections.emptyList();
	    ArrayList<StatusDTO> result = new ArrayList<StatusDTO>(children.length);
	    for (IStatus child : children) {
	    	StatusDTO statusDTO = RestFactory.eINSTANCE.createStatusDTO();
			statusDTO.setSeverity(child.getSeverity());
			statusDTO.setMessage(child.getMessage());
			if (child.getException() != null) {
				Throwable exception = child.getException();
				statusDTO.getDetails().add(exception.getMessage());
			}
			result.add(statusDTO);
		}
	    return result;
	}

	/**
	 *  Creates a new WorkItemTemplate from the queried workitems.
	 *  @param parms The parameters for the new template.
	 *  @return An operation report that reflects the success or the failure of this operation.
	 *  @throws TeamRepositoryException
	 */
	public OperationReportDTO postCreateWorkItemTemplate(final ParmsCreateWorkItemTemplate parms) throws TeamRepositoryException
    {
        final OperationReportDTO operationReportDTO = RestFactory.eINSTANCE.createOperationReportDTO();
        try {
            // Validation failures are thrown as TeamRepositoryException and end up in the error
            // report below.
            verifyCreateWorkItemTemplateParameters(parms);
            
            final IWorkItemTemplateService workItemTemplateService = (IWorkItemTemplateService)getService(IWorkItemTemplateService.class);
            final IAuditableServer auditableServer = (IAuditableServer)getService(IAuditableServer.class);
            final IProjectAreaHandle projectAreaHandle = getProjectArea(parms.projectAreaId);
            
            // A new template id is requested from the service for the project area.
            final String templateId = workItemTemplateService.createTemplateIdentifier(projectAreaHandle);
            final WorkItemTemplateDescriptor descriptor = new WorkItemTemplateDescriptor(templateId, projectAreaHandle);
            descriptor.setName(parms.name);
            descriptor.setDescription(parms.description);
            descriptor.setVariables(resolveVariables(parms.variables));
            int index = 0;
            final IWorkItem[] workitems = new IWorkItem[parms.workitems.length];
            // Each id is resolved to a full work item, kept in request order.
            for(String itemId : parms.workitems){
                final IWorkItemHandle handle = (IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
                IWorkItem workItem = null;
                if (handle.hasFullState()) {
                    workItem = (IWorkItem) handle;
                }
                else {
                    workItem = (IWorkItem) auditableServer.resolveAuditable(handle, IWorkItem.FULL_PROFILE, null);
                }
                
                workitems[index++] = workItem;
            }
            descriptor.setWorkItems(Arrays.asList(workitems));
            // The descriptor is serialized and the service creates the template from that form.
            final Object[] serializedTemplate = WorkItemTemplateSerializable.serializeTemplateDescriptor(descriptor);
            workItemTemplateService.createTemplate(serializedTemplate);
            operationReportDTO.setMessage(NLS.bind(Messages.getClientString("QueryRestService_TEMPLATE_HAS_BEEN_CREATED"), parms.name));
            operationReportDTO.setSeverity(IStatus.OK);
        } 
        catch(TeamRepositoryException ex){
            // Any repository error is reported in the DTO rather than thrown.
            operationReportDTO.setMessage(ex.getLocalizedMessage());
            operationReportDTO.setSeverity(IStatus.ERROR);
        }
        return operationReportDTO;
    }

    /**
     * Checks all needed parameters for creation of WorkItemTemplates
     * @param parms
     * @throws TeamRepositoryException 
     */
	private void verifyCreateWorkItemTemplateParameters(final ParmsCreateWorkItemTemplate parms) throws TeamRepositoryException {
        // Checks run in this order and the first failure is thrown: name, work items, project
        // area, duplicates.
        if( parms.name == null || "".equals(parms.name))
            throw new TeamRepositoryException(Messages.getClientString("QueryRestService_PROBLEM_TEMPLATE_CREATION_MISSING_NAME"));
        if( parms.workitems == null || parms.workitems.length == 0)
            throw new TeamRepositoryException(Messages.getClientString("QueryRestService_PROBLEM_TEMPLATE_CREATION_MISSING_WORKITEMS"));
        if( parms.projectAreaId == null || "".equals(parms.projectAreaId))
            throw new TeamRepositoryException(Messages.getClientString("QueryRestService_PROBLEM_TEMPLATE_CREATION_MISSING_PROJECTAREA"));
        if( checkForDuplicates(parms.workitems) )
            throw new TeamRepositoryException(Messages.getClientString("QueryRestService_PROBLEM_TEMPLATE_CREATION_DUPLICATED_WORKITEMS"));
    }

	/**
	 * Example: [a, b, a] returns true at the third element; [a, b] returns false.
	 */
	private boolean checkForDuplicates(String[] workitems) {
        final Set<String> set = new HashSet<String>(workitems.length);
        for(String workitem : workitems){
            if( set.contains(workitem) )
                return true;
            set.add(workitem);
        }
        return false;
    }

	/**
	 * Wraps each string in an AttributeVariable; null or empty input returns null, not an empty
	 * list.
	 */
	private List<com.ibm.team.workitem.common.template.IAttributeVariable> resolveVariables(String[] variables) {
        List<com.ibm.team.workitem.common.template.IAttributeVariable> result = null;
        if(variables!= null && variables.length > 0){
            result = new ArrayList<com.ibm.team.workitem.common.template.IAttributeVariable>();
            for(Object curVar: variables)
                result.add(new AttributeVariable((String)curVar));
        }
        else
            return result;
        return result;
    }
}
