/*
 * Writes the results of a stored query to an HTTP response through a pluggable export serializer
 * chosen from the request. serializeItem looks for a descriptor by exporter id, then by the
 * _mediaType parameter, then by the Accept header. With no descriptor, the item is rendered
 * through the resource handler registry or the base serializer. With a serializer, the document is
 * opened, told the query name, total and column attributes, fed resolved items page by page, then
 * closed. Ordinary queries may first be filtered, re-sorted and bound to parameter values from URL
 * parameters, while the CALM query pages through the query REST service using a continuation
 * token.
 */
package com.ibm.team.workitem.service.internal.query;

import com.ibm.team.links.common.internal.registry.LinkTypeRegistry;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.UriUtil;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.BaseCrudSerializer;
import com.ibm.team.repository.service.ICrudService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.expression.SortCriteria;
import com.ibm.team.workitem.common.expression.Term;
import com.ibm.team.workitem.common.expression.variables.ParameterVariableContext;
import com.ibm.team.workitem.common.internal.expression.QueryableLinkAttribute;
import com.ibm.team.workitem.common.internal.oslc.mappings.AttributeTypeMapping;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultRowDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultSetDTO;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.rest.IQueryRestService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryResult;
import com.ibm.team.workitem.common.query.IResult;
import com.ibm.team.workitem.common.query.QueryTypeRegistry;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IQueryServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.json.JSONException;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestCache;
import com.ibm.team.workitem.service.internal.oslc.RequestHandler;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceRequest;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.rest.AttributeHelper;
import com.ibm.team.workitem.service.internal.rest.query.CALMQueries;
import com.ibm.team.workitem.service.internal.rest.query.CALMQuery;
import com.ibm.team.workitem.service.internal.rest.query.JSONExpression;
import com.ibm.team.workitem.service.internal.rest.query.QueryFilterUtil;
import com.ibm.team.workitem.service.internal.util.WorkItemFauxSynchronizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for "serializing" a Work Items 2.0 Query Result Set. It uses a platform serializer
 * under the hood ("plugable" platform serializers are available as IExportSerializers).
 */
public class ResultSetSerializer extends BaseCrudSerializer {

    /**
     * URL parameter names for on-the-fly filtering; filtering happens only when both are present
     * and non-empty, and only the first value of each is used.
     */
    private static final String PARAM_FILTER_VALUE = "filterValue"; //$NON-NLS-1$
    private static final String PARAM_FILTER_ATTRIBUTE = "filterAttribute"; //$NON-NLS-1$

    /**
     * Rows requested per page, both from the query REST service for CALM queries and from the
     * query result iterator for ordinary queries.
     */
    private static final int PAGE_SIZE = 100;

	private static final Log fgLogger= LogFactory.getLog(ResultSetSerializer.class);

    /**
     * Only used to build the synchronizer that fills in missing work item attributes before
     * serialization.
     */
    private final IAuditableCommon fAuditableCommon;
    private final IWorkItemServer fWorkItemServer;
	/**
	 * Runs and rebuilds queries, and its auditable common resolves item handles with a profile.
	 */
	private final IQueryServer fQueryServer;
	/**
	 * Serves the CALM query result set pages, including follow-up pages fetched with a token.
	 */
	private final IQueryRestService fQueryRestService;

	public ResultSetSerializer(IAuditableCommon auditableCommon, IWorkItemServer workItemServer, IQueryServer queryServer, IQueryRestService queryRestService, ICrudService crudService, String repositoryURL) {
		super(crudService, repositoryURL);
		fQueryServer= queryServer;
		fQueryRestService = queryRestService;
		fAuditableCommon= auditableCommon;
        fWorkItemServer= workItemServer;
	}

	@SuppressWarnings("unchecked")
    @Override
	public void serializeItem(HttpServletRequest request, HttpServletResponse response, Location location, IItem item) throws IOException {
	    // Items that are not query descriptors, and queries whose descriptor creates no
	    // serializer, fall through to the base serializer at the end.
	    if (item instanceof IQueryDescriptor) {
	        IQueryDescriptor query= (IQueryDescriptor) item;
	        // The query type's item type drives both the serializer lookup and the queryable
	        // attribute factory used for columns.
	        IItemType itemType= QueryTypeRegistry.getQueryType(query.getQueryType()).getQueryItemType();
	        ExportSerializerDescriptor<Object> descriptor= findSerializer(itemType, request, location);
	        if(descriptor == null) {
	            serializeResource(request, response, location, item);
	            return;
	        }
		    IExportSerializer<Object> serializer= descriptor.createSerializer();
	        if (serializer != null) {
	            try {
	                // Status is set before the document starts; a TeamRepositoryException thrown
	                // while writing is logged and reported through serializeError with a status
	                // derived from the exception.
	                response.setStatus(HttpServletResponse.SC_OK);
	                serializer.setUrlParameters(location.getQueryParms());
	                serializer.startDocument(request, response, descriptor, query);
	                // The CALM query is recognized by its item id matching the global identifier,
	                // not by its query type.
	                if(query.getItemId().equals(CALMQuery.GLOBAL_IDENTIFIER)) { // CALM query
	                    serializeCALMQueryResults(serializer, query, location.getQueryParms(), itemType);
	                } else {
	                    serializeQueryResults(serializer, query, location.getQueryParms(), itemType);
	                }
	                // Reached only when no exception was thrown, so a failed run never closes the
	                // document through the serializer.
	                serializer.endDocument();
	            } catch (TeamRepositoryException e) {
	        		fgLogger.error(e.getMessage(), e);
	                serializeError(request, response, e, ResourceUtils.getHttpStatus(e));
	            }
	            return;
	        }
	    }
	    super.serializeItem(request, response, location, item);

	}

    /**
     * Renders the item as a registered resource when one exists for its attribute type, otherwise
     * delegates to the base serializer.
     */
    private void serializeResource(HttpServletRequest request, HttpServletResponse response, Location loc, IItem item) throws IOException {
        // When avoidClash says so, the base serializer is used directly and the request cache is
        // left untouched.
        if(ResourceUtils.avoidClash(request)) {
            super.serializeItem(request, response, loc, item);
            return;
        }
        try {
            // The static request cache is cleared both before the handler runs and in the finally
            // block, so it starts empty and is emptied again even if the handler throws.
            RequestCache.clearCache();
            String type = AttributeTypeMapping.getAttributeType(item);
            // A resource is looked up only when the item maps to an attribute type; either a null
            // type or an unregistered type ends in the base serializer.
            IResource resource = type != null ? ResourceHandlerRegistry.getInstance().getResource(type, item) : null;
            if(resource == null) {
                super.serializeItem(request, response, loc, item);
            } else {
                ResourceRequest resourceRequest = new ResourceRequest(request);
                RequestHandler handler = new RequestHandler(((IAuditableServer) fQueryServer.getAuditableCommon()).getRequestRepositoryURI());
                handler.handleGET(resource, resourceRequest, response);
            }
        } finally {
            RequestCache.clearCache();
        }
    }

    /**
     * Lookup order is the exporter URL parameter by id, then the _mediaType request parameter,
     * then the Accept header; for example ?exporter=unknown with no _mediaType falls through to
     * the Accept header. The last lookup may still return null.
     */
    private ExportSerializerDescriptor<Object> findSerializer(IItemType type, HttpServletRequest request, Location location) {

        // Try getting the descriptor from the query params
        Map<String, String[] >parameters = location.getQueryParms();
        ExportSerializerDescriptor<Object> serializer= null;
        String[] exporterId = parameters.get("exporter"); //$NON-NLS-1$
        if(exporterId != null && exporterId.length > 0)
        {
	        // Only the first exporter value is tried; an unknown id is not an error and just moves
	        // on to the next source.
	        serializer= ExportSerializerRegistry.getInstance().getDescriptorById(type, exporterId[0]);
	        if (serializer != null) {
	            return serializer;
	        }
        }

        // Read from the servlet request, unlike the exporter id, which comes from the location's
        // query parameters.
        String[] contentType = request.getParameterValues("_mediaType"); //$NON-NLS-1$
        if (contentType != null && contentType.length > 0) {
            serializer= ExportSerializerRegistry.getInstance().getDescriptorByContentType(type, contentType[0]);
            if (serializer != null) {
                return serializer;
            }
        }

        //Try the accept header
        String acceptContentType = getContentType(request);

        serializer= ExportSerializerRegistry.getInstance().getDescriptorByContentType(type, acceptContentType);

	    return serializer;
	}

    /**
     * Streams a CALM query's results by paging through the query REST service; if no CALM query
     * matches the query id and project area UUID, nothing is written between the document start
     * and end.
     */
    private void serializeCALMQueryResults(IExportSerializer<Object> serializer, IQueryDescriptor query, Map<String, String[]> parameters, IItemType itemType) throws TeamRepositoryException, IOException {
        CALMQuery calmQuery = CALMQueries.getCALMQuery(query.getId(), query.getProjectArea().getItemId().getUuidValue());
        if(calmQuery != null) {
            IQueryRestService.ParmsGetResultSet parms = new IQueryRestService.ParmsGetResultSet();
            parms.itemId = calmQuery.getScopedItemId();
            parms.startIndex = 0;
            parms.maxResults = PAGE_SIZE;
            ResultSetDTO resultSet = fQueryRestService.postGetResultSet(parms);
            IQueryableAttributeFactory factory = QueryableAttributes.getFactory(itemType);
            List<IQueryableAttribute> attributes = new ArrayList<IQueryableAttribute>();
            // Columns are the default set, plus the link attribute for the target end point when
            // the CALM query names an item link type.
            List<String> columnIdentifiers = new ArrayList<String>(AttributeHelper.DEFAULT_COLUMNS);
            if(calmQuery.getItemLinkType() != null) {
                ILinkType linkType = LinkTypeRegistry.INSTANCE.getLinkType(calmQuery.getItemLinkType());
                String linkAttributeId = QueryableLinkAttribute.createIdentifier(linkType.getTargetEndPointDescriptor());
                columnIdentifiers.add(linkAttributeId);
            }
            resultSet.getHeaders();
            for (String columnId : columnIdentifiers) {
                // Column ids the factory cannot find are dropped silently, so the attribute list
                // can be shorter than the identifiers.
                IQueryableAttribute attribute= factory.findAttribute(query.getProjectArea(), columnId, fQueryServer.getAuditableCommon(), null);
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }
            // The profile built from the chosen attributes is the one used when resolving every
            // page of handles.
            ItemProfile<IAuditable> profile= factory.computeProfile(attributes);
            // The total announced to the serializer comes from the first page and is not updated
            // by later pages.
            serializer.setQueryParameters(query.getName(), resultSet.getTotalCount(), attributes);
            while(resultSet != null) {
                List<ResultRowDTO> rows = resultSet.getRows();
                List<IAuditableHandle> handles = new ArrayList<IAuditableHandle>();
                for (ResultRowDTO resultRowDTO : rows) {
                    // Every row id is turned into a work item handle, whatever the row holds.
                    handles.add((IWorkItemHandle) IWorkItem.ITEM_TYPE.createItemHandle(UUID.valueOf(resultRowDTO.getItemId()), null));
                }
                List<IAuditable> resolved = fQueryServer.getAuditableCommon().resolveAuditables(handles, profile, null);
                for (IAuditable item : resolved) {
                    serializer.serialize(item);
                }
                // currentPos counts the rows actually returned, which may be fewer than the limit.
                int currentPos = resultSet.getStartIndex() + rows.size();
                // A next page is fetched only when a token exists and startIndex plus limit is
                // still below the total; with a total of 250 and limit 100, pages start at 0, 100
                // and 200, and at 200 the sum 300 is not below 250, so the loop ends.
                if(resultSet.getToken() != null && resultSet.getStartIndex() + resultSet.getLimit() < resultSet.getTotalCount()) {
                    // Need to get next results
                    parms = new IQueryRestService.ParmsGetResultSet();
                    parms.itemId = calmQuery.getScopedItemId();
                    parms.startIndex = currentPos;
                    parms.maxResults = PAGE_SIZE;
                    parms.token = resultSet.getToken();
                    resultSet = fQueryRestService.postGetResultSet(parms);
                } else {
                    resultSet = null;
                }
            }
        }
    }

    /**
     * Turns a JSON object of parameter name to value into expressions. Values with an
     * attributeExpressions key are parsed as full JSON expressions, while other values go through
     * legacy attribute expression parsing. Legacy entries that fail to parse are logged and left
     * out, and a null value is stored as a null mapping.
     */
    private Map<String, Expression> deserializeParameterValues(IQueryDescriptor query,
            JSONObject parameterValues) throws TeamRepositoryException {
        Map<String,Expression> result = new HashMap<String,Expression>();
        for (Object curName:parameterValues.keySet()) {
            // Each value is expected to be a JSON object or null; the cast fails for any other
            // type.
            JSONObject cur = (JSONObject)parameterValues.get(curName);
            // A fresh expression parser is built per entry, always for the work item query type
            // and the query's project area.
            JSONExpression jsonExpression = new JSONExpression((IAuditableServer)fQueryServer.getAuditableCommon(), query.getProjectArea(), QueryTypeRegistry.getQueryType("com.ibm.team.workitem.workItemType")); //$NON-NLS-1$
            Expression curValue = null;
            if (cur!=null) {
                if (cur.containsKey(Term.Identifiers.attributeExpressions.name())) {
                    // JSON Format (preferred)
                    curValue = jsonExpression.createExpression(cur.toString());
                } else {
                    // legacy or old parsing support
                    try {
                        curValue = jsonExpression.createAttributeExpression(new com.ibm.team.workitem.service.internal.json.JSONObject(cur)).createExpression();
                    } catch (JSONException ex) {
                        WorkItemServicePlugin.getDefault().log(ex.getMessage(), ex);
                        continue;
                    }
                }
            }
            result.put((String) curName, curValue);
        }
        return result;
    }

    /**
     * Builds the effective query in a fixed order: filter, then sort, then parameter binding. It
     * then runs the query and reads all pages into memory before writing anything. Sorting is
     * applied to the filtered query, so both survive.
     */
    private void serializeQueryResults(IExportSerializer<Object> serializer, IQueryDescriptor query, Map<String, String[]> parameters, IItemType itemType) throws TeamRepositoryException, IOException {
    	fgLogger.debug(new StringBuilder("ResultSetSerializer#serializeQueryResults - START - serializing query: ").append(query.getName()).toString());
        // Look for filtering by expression
        String[] filterAttributes= parameters.get(PARAM_FILTER_ATTRIBUTE);
        String[] filterValue= parameters.get(PARAM_FILTER_VALUE);
        if (filterAttributes != null && filterAttributes.length > 0 && filterValue != null && filterValue.length > 0) {
            // The filter is combined with the original expression, and the result becomes a new
            // work item query whose name is the original name bound into a localized label.
            Expression filtered= QueryFilterUtil.createFilteredExpression(fQueryServer.getAuditableCommon(), query.getProjectArea(), query.getExpression(), filterAttributes[0],filterValue[0], false);
            query= fQueryServer.createQuery(query.getProjectArea(), "com.ibm.team.workitem.workItemType", NLS.bind(Messages.getClientString("ResultSetSerializer.LABEL_FILTERED"), query.getName()), filtered); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Look for sorting by expression
        query= adaptSortCriteria(query, parameters);

        // Parameter values are applied only when the query declares parameter variables and
        // jsonParameterValues is given; only its first value is used, URI-decoded, and an empty
        // decoded string is ignored.
        if(query.hasParameterVariables() && parameters.containsKey("jsonParameterValues")) { //$NON-NLS-1$
            String escapedString = parameters.get("jsonParameterValues")[0]; //$NON-NLS-1$
            String jsonParmValues = UriUtil.decode(escapedString);

            if(jsonParmValues != null && jsonParmValues.length() > 0) {
                StringReader reader = new StringReader(jsonParmValues);
                try {
                    query.setParameterValues(new ParameterVariableContext(
                            deserializeParameterValues(query, JSONObject.parse(reader))));
                } finally {
                    // Closed in finally so the reader is released even when parsing or
                    // deserialization throws.
                    reader.close();
                }
            }
        }

        // Execute the query and retrieve the columns
        IQueryResult<IResult> results= fQueryServer.getQueryResults(query);
        results.setPageSize(PAGE_SIZE);
        // With the limit at Integer.MAX_VALUE, the loop below keeps calling nextPage until hasNext
        // is false, collecting every page.
        results.setLimit(Integer.MAX_VALUE);
        List<List<IResult>> pages= new ArrayList<List<IResult>>();
        while (results.hasNext(null)) {
            pages.add(results.nextPage(null));
        }
        IQueryableAttributeFactory factory= QueryableAttributes.getFactory(itemType);
        List<String> columns= getColumns(parameters, query, factory);
        List<IQueryableAttribute> attributes =
                new ArrayList<IQueryableAttribute>();
        for (String column : columns) {
            IQueryableAttribute attribute= factory.findAttribute(query.getProjectArea(), column, fQueryServer.getAuditableCommon(), null);
            if (attribute != null) {
                attributes.add(attribute);
            }
        }

        // The total reported to the serializer comes from the result size, not from counting the
        // collected pages.
        serializer.setQueryParameters(query.getName(), results.getResultSize(null).getTotal(), attributes);
        // One synchronizer and one profile are shared across all pages.
        WorkItemFauxSynchronizer fauxSynchronizer= new WorkItemFauxSynchronizer(fAuditableCommon, fWorkItemServer);
        ItemProfile<IAuditable> profile= factory.computeProfile(attributes);
        for (List<IResult> page : pages) {
            List<IAuditable> resolved= resolve(page, profile);
            fgLogger.debug(new StringBuilder("ResultSetSerializer#serializeQueryResults - serializing ").append(resolved.size()).append(" items").toString());
            for (IAuditable item : resolved) {
                // Work items are replaced by whatever the synchronizer returns after adding
                // missing attributes; other items pass through unchanged.
                item= massageIfWorkItem(item, fauxSynchronizer);
                serializer.serialize(item);
            }
        }
        fgLogger.debug(new StringBuilder("ResultSetSerializer#serializeQueryResults - END serializing query: ").append(query.getName()).toString());
    }

    private IAuditable massageIfWorkItem(IAuditable item, WorkItemFauxSynchronizer synchronizer)
    {
        if (item instanceof IWorkItem)
        {
            IWorkItem workItem= (IWorkItem)item;
            return synchronizer.addAndInitializeMissingAttributes(workItem);
        }
        return item;
    }

    /**
     * Pairs each sortId with the sortOrder at the same index and parses it as a boolean, so a
     * missing or non-true value means false. For example, sortId=a,b with sortOrder=true gives a
     * true and b false. Any sortId rebuilds the query as a work item query with the same name;
     * without one the query is returned unchanged.
     */
    private IQueryDescriptor adaptSortCriteria(IQueryDescriptor query, Map<String, String[]> parameters) {
        String[] sortIds= parameters.get("sortId");
        String[] sortOrder= parameters.get("sortOrder");
        if (sortIds != null) {
            List<SortCriteria> criteria= new ArrayList<SortCriteria>();
            for (int i= 0; i < sortIds.length; i++) {
                String o= (sortOrder != null && i < sortOrder.length) ? sortOrder[i] : null;
                criteria.add(new SortCriteria(sortIds[i], Boolean.parseBoolean(o)));
            }
            Expression sortExpression= QueryUtils.createSortedStatement(query.getExpression(), criteria);
            query= fQueryServer.createQuery(query.getProjectArea(), "com.ibm.team.workitem.workItemType", query.getName(), sortExpression); //$NON-NLS-1$
            return query;
        }
        return query;
    }


    /**
     * Each result's item is cast to an auditable handle, and the whole page is resolved in one
     * call with the given profile.
     */
    private List<IAuditable> resolve(List<IResult> page, ItemProfile<IAuditable> profile) throws TeamRepositoryException {
        List<IAuditableHandle> handles= new ArrayList<IAuditableHandle>(page.size());
        for (IResult result : page) {
            handles.add((IAuditableHandle) result.getItem());
        }
        return fQueryServer.getAuditableCommon().resolveAuditables(handles, profile, null);
    }

    private String getContentType(HttpServletRequest request) {
        // The requested representation is derived from the request, and its string form is the
        // content type used for the descriptor lookup.
        HttpUtil.MediaType mediaType= ServerHttpUtil.getRequestedRepresentation(request);
        return mediaType.toString();
    }

    /**
     * Columns come from col URL parameters, each URI-decoded, if any are given; otherwise from the
     * column identifiers in the query expression; otherwise from the factory's default export
     * attribute set.
     */
    private List<String> getColumns(Map<String, String[] >parameters, IQueryDescriptor query, IQueryableAttributeFactory factory) {
        String[] columns = parameters.get("col");
        if(columns != null && columns.length > 0) {
            ArrayList<String> cols = new ArrayList<String>(columns.length);
            for (String column : columns) {
                cols.add(UriUtil.decode(column));
            }
            return cols;
        }

        List<String> queryColumns= QueryUtils.getColumnIdentifiers(query.getExpression());
        if (!queryColumns.isEmpty()) {
            return queryColumns;
        }

        return factory.getDefaultAttributeSet(IQueryableAttributeFactory.AttributeSet.EXPORT);
    }

}
