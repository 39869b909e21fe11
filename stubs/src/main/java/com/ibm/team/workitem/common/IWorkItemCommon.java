// Stand-in for the host platform's work item component: the work item operations shared by client and server.
package com.ibm.team.workitem.common;

import com.ibm.team.workitem.common.model.IWorkItemReferences;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.common.workflow.IWorkflowManager;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategoryHandle;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.IWorkItemType;
import java.util.List;
import java.util.Collection;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ItemProfile;
import java.util.Map;

public interface IWorkItemCommon {

	IAuditableCommon getAuditableCommon();

	IWorkflowManager getWorkflowManager();

	/** The workflow of the work item's type, or null. */
	IWorkflowInfo findWorkflowInfo(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;
	IWorkItemReferences resolveWorkItemReferences(IWorkItemHandle workItem, IProgressMonitor monitor) throws TeamRepositoryException;

	List<IAttribute> findAttributes(IProjectAreaHandle arg0, IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	@SuppressWarnings("rawtypes")
	IEnumeration resolveEnumeration(com.ibm.team.workitem.common.model.IAttributeHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	IWorkItemType findWorkItemType(IProjectAreaHandle arg0, String arg1, Object arg2) throws com.ibm.team.repository.common.TeamRepositoryException;

	void updateWorkItemType(IWorkItem arg0, IWorkItemType arg1, IWorkItemType arg2, Object arg3);

	IProcessAreaHandle findProcessArea(com.ibm.team.workitem.common.model.IWorkItemHandle arg0, org.eclipse.core.runtime.IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	/** The largest attachment size in bytes that the repository accepts. */
	long fetchMaxAttachmentSize(Object arg0) throws TeamRepositoryException;

	IWorkItemType findCachedWorkItemType(IProjectAreaHandle arg0, String arg1);

	IProviderConfiguration getProviderConfiguration(IAttribute arg0, Object arg1);

	/** The data connector contributed under that id, or null. */
	com.ibm.team.workitem.api.common.connectors.IDataConnector getDataConnector(String connectorId);

	String resolveHierarchicalName(ICategoryHandle arg0, Object arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	Collection<String> fetchAllWorkItemTypesNames(IProjectAreaHandle arg0, Object arg1);

	ICategoryHandle findCategoryByNamePath(IProjectAreaHandle arg0, List<String> arg1, Object arg2);

	com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos findCachedCombinedWorkflowInfos(IProjectAreaHandle arg0);

	IEnumeration<?> findCachedEnumeration(IAttribute arg0);

	List<IWorkItemCommon.ITimeCode> getTimeCodes(IProjectAreaHandle arg0);

	java.util.List<com.ibm.team.workitem.common.model.IAttributeHandle> findBuiltInAttributes(IProjectAreaHandle arg0, Object arg1);

	int getNextWorkItemId(IProgressMonitor arg0);

	IWorkflowInfo findCachedWorkflowInfo(IWorkItem arg0);

	com.ibm.team.workitem.common.internal.IWorkItemConfiguration getWorkItemConfiguration();

	/** The category of the project area with that category id (its path), or null. */
	ICategoryHandle findCategoryById2(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.CategoryId categoryId, Object monitor) throws TeamRepositoryException;

	/** The workflows of all work item types of the project area taken together. */
	com.ibm.team.workitem.common.workflow.ICombinedWorkflowInfos findCombinedWorkflowInfos(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

	IAttribute findAttribute(IProjectAreaHandle arg0, String arg1, IProgressMonitor arg2);

	int getNextAttachmentId(IProgressMonitor arg0);

	IWorkItem findWorkItemById(int id, com.ibm.team.workitem.common.model.ItemProfile<IWorkItem> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	/** A time code of a project area. */
	interface ITimeCode {
		String getTimeCodeLabel();

		String getTimeCodeId();
	}

	List<ICategory> findCategories(IProjectAreaHandle arg0, Object arg1, IProgressMonitor arg2);

	List<IWorkItemType> findWorkItemTypes(IProjectAreaHandle arg0, IProgressMonitor arg1);

	List<IDeliverable> findDeliverablesByProjectArea(com.ibm.team.process.common.IProjectAreaHandle arg0, boolean arg1, Object arg2, IProgressMonitor arg3);

	/** Handles to the work items with these id numbers; an id that no work item has is left out. */
	java.util.List<com.ibm.team.workitem.common.model.IWorkItemHandle> findWorkItemsById(java.util.List<Integer> ids, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The implementation behind this interface, with the internal operations. */
	com.ibm.team.workitem.common.internal.WorkItemCommon getInternal();

	com.ibm.team.workitem.common.model.IAttachment createAttachment(IProjectAreaHandle projectArea, IProgressMonitor monitor) throws TeamRepositoryException;

	com.ibm.team.workitem.common.model.IAttachment findAttachmentById(int id, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.IAttachment> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	com.ibm.team.workitem.common.model.IAttachment saveAttachment(com.ibm.team.workitem.common.model.IAttachment attachment, IProgressMonitor monitor) throws TeamRepositoryException;

	/** The ids of the attributes that must be set before the work item can be saved. */
	List<String> findRequiredProperties(IWorkItem workItem, IProgressMonitor monitor) throws TeamRepositoryException;

	IAttribute createNewAttribute(IProjectAreaHandle projectArea, String identifier, String attributeType, String fullTextKind, IProgressMonitor monitor) throws TeamRepositoryException;

	IAttribute saveAttribute(IAttribute attribute, IProgressMonitor monitor) throws TeamRepositoryException;

	void deleteAttachment(com.ibm.team.workitem.common.model.IAttachmentHandle attachment, IProgressMonitor monitor) throws TeamRepositoryException;

	ICategory saveCategory(ICategory arg0, IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	Object findDeliverableByName(IProjectAreaHandle arg0, String arg1, ItemProfile<IDeliverable> arg2, IProgressMonitor arg3);

	IDeliverable saveDeliverable(IDeliverable arg0, IProgressMonitor arg1) throws com.ibm.team.repository.common.TeamRepositoryException;

	void createAttribute(IProjectAreaHandle arg0, String arg1, String arg2, String arg3, IProgressMonitor arg4);

	ILinkConfigurationContext createLinkConfigurationContext(Map<String,String> arg0);

	/** The category that stands for "unassigned" in the project area. */
	com.ibm.team.workitem.common.model.ICategory findUnassignedCategory(IProjectAreaHandle projectArea, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.ICategory> profile, IProgressMonitor monitor) throws TeamRepositoryException;

	/** A new time sheet entry of the project area, created by the signed-in contributor; not yet stored. */
	default com.ibm.team.workitem.common.model.ITimeSheetEntry createTimeSheetEntry(IProjectAreaHandle projectArea) {
		com.ibm.team.workitem.common.model.ITimeSheetEntry entry = (com.ibm.team.workitem.common.model.ITimeSheetEntry) com.ibm.team.workitem.common.model.ITimeSheetEntry.ITEM_TYPE.createItem();
		Map<String, Object> properties = com.ibm.team.repository.common.ItemProxy.properties(entry);
		properties.put("projectArea", projectArea); //$NON-NLS-1$
		properties.put("contextId", projectArea.getItemId()); //$NON-NLS-1$
		properties.put("creator", getAuditableCommon().getUser()); //$NON-NLS-1$
		return entry;
	}

	/**
	 * This stub always answers null and makes nothing, unlike the platform's method, which answers
	 * a new deliverable of the project area with that name.
	 */
	default IDeliverable createDeliverable(IProjectAreaHandle projectArea, String name, IProgressMonitor monitor) {
		return null;
	}

	default void saveDeliverables(java.util.List<IDeliverable> deliverables, IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		for (IDeliverable deliverable : deliverables)
			saveDeliverable(deliverable, monitor);
	}
}
