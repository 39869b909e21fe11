// Stand-in for the host platform's IValueSetService: the service that answers the value set of a work item attribute, and tries an HTTP value set provider configuration.
package com.ibm.team.workitem.common.internal;

public interface IValueSetService {

	com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO getValueSet(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.process.common.IProjectAreaHandle projectArea, String attributeId, String filter) throws com.ibm.team.repository.common.TeamRepositoryException;

	com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO testHttpFilteredValueSetProvider(com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.process.common.IProjectAreaHandle projectArea, String xmlConfiguration, String filter) throws com.ibm.team.repository.common.TeamRepositoryException;
}
