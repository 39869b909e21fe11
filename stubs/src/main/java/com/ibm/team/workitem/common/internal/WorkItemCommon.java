// Stand-in for the host platform's WorkItemCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.internal.rcp.dto.MultiSaveResultDTO;
import com.ibm.team.workitem.common.model.CategoryId;
import com.ibm.team.workitem.common.model.ICategory;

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

	public MultiSaveResultDTO getSaveWorkItemName() {
		return null;
	}

	public Object findCategoryById2(IProjectAreaHandle arg0, CategoryId arg1, Object arg2) {
		return null;
	}

	public Object getWorkItemTypeManager() {
		return null;
	}

	public Object getWorkItemConfiguration() {
		return null;
	}

	public void saveCategory(ICategory arg0, Object arg1) {
		}

	public void createBuiltInAttributes(IProjectAreaHandle arg0, Object arg1) {
		}

	public void flushCaches(IProjectAreaHandle arg0) {
		}
}
