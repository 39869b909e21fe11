// Stand-in for the host platform's HttpFilteredValueSetProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.valuesetproviders;

public class HttpFilteredValueSetProvider implements com.ibm.team.workitem.common.internal.attributeValueProviders.IFilteredValueSetProvider {

	public java.util.List<Object> getFilteredValueSet(com.ibm.team.workitem.common.model.IAttribute attribute, com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration configuration, String filter, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return getFilteredValueSet(attribute, workItem, workItemCommon, configuration, filter, monitor, null);
	}

	/** The values that the configured HTTP source answers for the filter; no outside source is reached here, so none. */
	public java.util.List<Object> getFilteredValueSet(com.ibm.team.workitem.common.model.IAttribute attribute, com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration configuration, String filter, org.eclipse.core.runtime.IProgressMonitor monitor, com.ibm.team.workitem.api.common.connectors.ILog log) throws com.ibm.team.repository.common.TeamRepositoryException {
		return new java.util.ArrayList<Object>();
	}
}
