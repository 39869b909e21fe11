package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamModelledRestService;

/**
 * An internal API used by the process designer for accessing APIs specific to the designer.
 * This API is not available to public consumers.
 */
public interface IInternalBuilderService extends ITeamModelledRestService
{
	/**
	 * Parameters that pick a process definition by id and by the location that contains it.
	 */
	class ProcessDefinitionParams implements IParameterWrapper
	{
		/**
		 * Id of the process definition to look up under processDefinitionLocation.
		 */
		public String processDefinitionId;
		/**
		 * The location includes the directory where the definition id or directory is found.
		 */
		public String processDefinitionLocation;
	}

	/**
	 * Retrieves the process definition using the requested processDefinitionId at the
	 * requested process definition location (inclusive of the directory where the processDefinitionId/directory is found)
	 */
	String getProcessDefinition(ProcessDefinitionParams params) throws TeamRepositoryException;
}
