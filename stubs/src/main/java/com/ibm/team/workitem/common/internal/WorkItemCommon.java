// Stand-in for the host platform's WorkItemCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.ICategoryHandle;

public abstract class WorkItemCommon implements IWorkItemCommon {

	private final ICommonServiceContext fServiceContext;

	public WorkItemCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	public IAuditableCommon getAuditableCommon() {
		return fServiceContext.getService(IAuditableCommon.class);
	}

	public String getSaveWorkItemName() {
		return null;
	}

	public ICategoryHandle findCategoryById2(IProjectAreaHandle arg0, CategoryId arg1, Object arg2) {
		return null;
	}

	public Object getWorkItemTypeManager() {
		return null;
	}

	public IWorkItemConfiguration getWorkItemConfiguration() {
		return null;
	}

	public void saveCategory(ICategory arg0, Object arg1) {
		}

	public void createBuiltInAttributes(IProjectAreaHandle arg0, Object arg1) {
		}

	public void flushCaches(IProjectAreaHandle arg0) {
		}

	public <T> T getService(Class<T> type) {
		return fServiceContext.getService(type);
	}

	/** The enumeration of that id in the project area; null where there is none. */
	public com.ibm.team.workitem.common.model.IEnumeration<? extends com.ibm.team.workitem.common.model.ILiteral> internalResolveEnumeration(IProjectAreaHandle projectArea, String enumerationId, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public java.util.List<com.ibm.team.workitem.common.model.IWorkItemHandle> findWorkItemsById(java.util.List<Integer> ids, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		java.util.List<com.ibm.team.workitem.common.model.IWorkItemHandle> result = new java.util.ArrayList<com.ibm.team.workitem.common.model.IWorkItemHandle>();
		for (Integer id : ids) {
			com.ibm.team.workitem.common.model.IWorkItem workItem = findWorkItemById(id.intValue(), com.ibm.team.workitem.common.model.ItemProfile.<com.ibm.team.workitem.common.model.IWorkItem>createFullProfile(com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE), monitor);
			if (workItem != null)
				result.add((com.ibm.team.workitem.common.model.IWorkItemHandle) com.ibm.team.workitem.common.model.IWorkItem.ITEM_TYPE.createItemHandle(workItem.getItemId(), null));
		}
		return result;
	}

	public com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager getQuickInformationConfigurationManager() {
		return new com.ibm.team.workitem.common.internal.presentations.QuickInformationConfigurationManager() {
		};
	}

	public com.ibm.team.workitem.common.model.IAttachment createAttachment(IProjectAreaHandle projectArea, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public com.ibm.team.workitem.common.model.IAttachment findAttachmentById(int id, com.ibm.team.workitem.common.model.ItemProfile<com.ibm.team.workitem.common.model.IAttachment> profile, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public com.ibm.team.workitem.common.model.IAttachment saveAttachment(com.ibm.team.workitem.common.model.IAttachment attachment, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return attachment;
	}

	public java.util.List<String> findRequiredProperties(com.ibm.team.workitem.common.model.IWorkItem workItem, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return java.util.Collections.emptyList();
	}

	public com.ibm.team.workitem.common.model.IAttribute createNewAttribute(IProjectAreaHandle projectArea, String identifier, String attributeType, String fullTextKind, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return null;
	}

	public com.ibm.team.workitem.common.model.IAttribute saveAttribute(com.ibm.team.workitem.common.model.IAttribute attribute, org.eclipse.core.runtime.IProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
		return attribute;
	}
}
