// Stand-in for the host platform's IValueSetRestService: the REST service that answers the values an attribute may take.
package com.ibm.team.workitem.common.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;
import com.ibm.team.workitem.common.internal.valueset.rest.dto.ValueSetDTO;

public interface IValueSetRestService extends ITeamModelledRestService {

	/** The attribute (by id) in the project area, and the work item (existing, or new of a type) whose values are asked for. */
	class ParametersPostGetValueSet implements IParameterWrapper {
		public String projectAreaItemId;
		public String attributeId;
		public String itemId;
		public String typeId;
		public String categoryItemId;
		public String intervalItemId;
		public String filter;
		public String[] attributeIdentifiers;
		public String[] attributeValues;
	}

	class ParametersGetValueSet extends ParametersPostGetValueSet {
	}

	ValueSetDTO getValueSet(ParametersGetValueSet parameters) throws TeamRepositoryException;

	ValueSetDTO postGetValueSet(ParametersPostGetValueSet parameters) throws TeamRepositoryException;
}
