// Stand-in for the host platform's IQueryEditorRestService: the REST service behind the query editor (attribute tree, attribute presentations, editable queries, saving a query).
package com.ibm.team.workitem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.workitem.common.internal.query.rest.dto.EditableQueryDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.OperationReportDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.PresentationDTO;
import com.ibm.team.workitem.common.internal.query.rest.dto.TreeDTO;

public interface IQueryEditorRestService extends ITeamModelledRestService {

	class ParametersGetAttributeTree implements IParameterWrapper {
		public String projectAreaItemId;
		public String queryType;
		public Boolean includeChildren;
	}

	class ParametersGetPresentation implements IParameterWrapper {
		public String projectAreaItemId;
		public String queryType;
		public String attributeIdentifier;
	}

	class ParametersGetEditableQuery implements IParameterWrapper {
		public String projectAreaItemId;
		public String queryType;
		public String itemId;
	}

	class ParametersSaveQuery implements IParameterWrapper {
		public String projectAreaItemId;
		public String queryType;
		public String itemId;
		public String stateId;
		public String name;
		public String description;
		public String tags;
		public String jsonExpression;
		public String[] setArguments;
		public String[] resultColumns;
		public String[] sortColumns;
		public String[] sortDirections;
		public String[] contributorAssociations;
		public String[] teamAreaAssociations;
	}

	TreeDTO getAttributeTree(ParametersGetAttributeTree parameters) throws TeamRepositoryException;

	PresentationDTO getPresentation(ParametersGetPresentation parameters) throws TeamRepositoryException;

	EditableQueryDTO getEditableQuery(ParametersGetEditableQuery parameters) throws TeamRepositoryException;

	OperationReportDTO postSaveQuery(ParametersSaveQuery parameters);
}
