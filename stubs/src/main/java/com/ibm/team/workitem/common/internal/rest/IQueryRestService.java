// Stand-in for the host platform's IQueryRestService: the REST service that lists, runs, counts, groups and deletes work item queries and work item templates.
package com.ibm.team.workitem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.workitem.common.internal.query.rest.dto.HistogramDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.QueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ResultSetDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.ScopedQueriesDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.WorkItemTemplateDTO;

public interface IQueryRestService extends ITeamModelledRestService {

	class ProjectAreaParameterWrapper implements IParameterWrapper {
		public String projectAreaItemId;
		public Boolean includeCount;
	}

	class ParmsGetQuery extends ProjectAreaParameterWrapper {
		public String itemId;
		public String id;
		public Boolean includeExpression;
	}

	class ParmsGetQueries extends ProjectAreaParameterWrapper {
		public String[] itemIds;
		public String[] ids;
		public Boolean includeExpression;
	}

	class ParmsGetScopedQueries extends ProjectAreaParameterWrapper {
		public int scope;
		public String scopeItemId;
		public Boolean includeParentScopes;
		public Boolean suppressCrossRepoQueries;
	}

	class ParmsGetQuickPlannerQueries extends ProjectAreaParameterWrapper {
		public Integer scope;
		public String scopeItemId;
		public Boolean includeExpression;
	}

	class ParmsGetHistogram extends ProjectAreaParameterWrapper {
		public String queryItemId;
		public String attributeId;
		public String jsonParameterValues;
		public Boolean absoluteURIs;
	}

	class ParmsPostExecute extends ProjectAreaParameterWrapper {
		public String token;
		public String jsonQuery;
		public String[] orderAttributes;
		public Boolean[] orderDirections;
		public int startIndex;
		public int maxResults;
		public Boolean absoluteURIs;
	}

	class ParmsGetResultSet extends ProjectAreaParameterWrapper {
		public String itemId;
		public String id;
		public String token;
		public String jsonExpression;
		public String jsonQuery;
		public String jsonParameterValues;
		public String[] columnIdentifiers;
		public String[] sortColumns;
		public String[] sortDirections;
		public String filterAttribute;
		public String filterValue;
		public Boolean filterByExactMatch;
		public int startIndex;
		public int maxResults;
		public Boolean absoluteURIs;
		public Boolean includeItemIdColumn;
	}

	class ParmsGetResults extends ProjectAreaParameterWrapper {
		public String queryItemId;
		public Integer[] id;
		public String owner;
		public String ownerItemId;
		public String categoryItemId;
		public String status;
		public String fullText;
		public String configurationURI;
		public String oslcLinkTypes;
		public Boolean scopeToProject;
		public String orderBy;
		public String orderDirection;
		public int startIndex;
		public int maxResults;
		public Boolean absoluteURIs;
	}

	class ParmsDeleteQuery implements IParameterWrapper {
		public String uuid;
	}

	class ParmsGetQueriesForOwner extends ProjectAreaParameterWrapper {
		public String ownerItemId;
	}

	class ParmsGetWorkItemTemplates extends ProjectAreaParameterWrapper {
	}

	class ParmsInstantiateWorkItemTemplate extends ProjectAreaParameterWrapper {
		public String templateId;
		public String[] attributeIds;
		public String[] values;
	}

	class ParmsCreateWorkItemTemplate implements IParameterWrapper {
		public String projectAreaId;
		public String name;
		public String description;
		public String[] variables;
		public String[] workitems;
	}

	QueryDTO getQuery(ParmsGetQuery parameters) throws TeamRepositoryException;

	QueryDTO[] getQueries(ParmsGetQueries parameters) throws TeamRepositoryException;

	ScopedQueriesDTO[] getScopedQueries(ParmsGetScopedQueries parameters) throws TeamRepositoryException;

	HistogramDTO getHistogram(ParmsGetHistogram parameters) throws TeamRepositoryException;

	ResultSetDTO postGetResultSet(ParmsGetResultSet parameters) throws TeamRepositoryException;

	IWorkItemSummaryPage getResults(ParmsGetResults parameters) throws TeamRepositoryException;

	void postDeleteQuery(ParmsDeleteQuery parameters) throws TeamRepositoryException;

	WorkItemTemplateDTO[] getWorkItemTemplates(ParmsGetWorkItemTemplates parameters) throws TeamRepositoryException;

	OperationReportDTO postInstantiateWorkItemTemplate(ParmsInstantiateWorkItemTemplate parameters) throws TeamRepositoryException;
}
