// Stand-in for the host platform's IFilteredValueSetProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributeValueProviders;

public interface IFilteredValueSetProvider extends IValueSetProvider<Object> {

	/** The values of the attribute's value set that match the filter. */
	java.util.List<Object> getFilteredValueSet(com.ibm.team.workitem.common.model.IAttribute attribute, com.ibm.team.workitem.common.model.IWorkItem workItem, com.ibm.team.workitem.common.IWorkItemCommon workItemCommon, IConfiguration configuration, String filter, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException;
}
