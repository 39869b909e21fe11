// Stand-in for the host work item library's required and read-only attributes advisors of work item
// saves ("com.ibm.team.workitem.advisor.requiredAttributes", "...readOnlyAttributes"): refuses the save of
// a work item that leaves empty an attribute that the process configuration requires for its type and
// state after the save, or that changes one that it makes read-only in the state before the save
// (WorkItemCommon.findRequiredAttributes, findReadOnlyAttributes).
package com.ibm.team.repository.service.host;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;

public class AttributesAdvisor implements IOperationAdvisor {

	static final String REQUIRED = "com.ibm.team.workitem.advisor.requiredAttributes"; //$NON-NLS-1$
	static final String READ_ONLY = "com.ibm.team.workitem.advisor.readOnlyAttributes"; //$NON-NLS-1$

	public void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration, IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException {
		if (!(operation.getOperationData() instanceof ISaveParameter) || !(((ISaveParameter) operation.getOperationData()).getNewState() instanceof IWorkItem))
			return;
		ISaveParameter save = (ISaveParameter) operation.getOperationData();
		IWorkItem workItem = (IWorkItem) save.getNewState(), old = (IWorkItem) save.getOldState();
		WorkItemCommon workItemCommon = (WorkItemCommon) save.getSaveOperationParameter().getAuditableCommon().getPeer(IWorkItemCommon.class);
		boolean required = REQUIRED.equals(advisorConfiguration.getAttribute("id")); //$NON-NLS-1$
		for (String id : required ? workItemCommon.findRequiredAttributes(workItem, save.getWorkflowAction(), monitor) : old == null ? new java.util.ArrayList<String>() : workItemCommon.findReadOnlyAttributes(old, null, monitor)) {
			IAttribute attribute = workItemCommon.findAttribute(workItem.getProjectArea(), id, monitor);
			Object value = value(workItem, attribute);
			Object none = required && value != null ? attribute.getNullValue(save.getSaveOperationParameter().getAuditableCommon(), monitor) : null;
			if (value instanceof IItemHandle ? none instanceof IItemHandle && ((IItemHandle) value).sameItemId((IItemHandle) none) : value != null && value.equals(none))
				value = null; // the attribute's value for none, such as the unassigned contributor or the unspecified duration
			String message = "The attribute '" + (attribute == null ? id : attribute.getDisplayName()) + (required ? "' is required." : "' is read-only."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (required ? value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof XMLString && ((XMLString) value).getPlainText().isEmpty() //$NON-NLS-1$
					: !(value instanceof IItemHandle ? ((IItemHandle) value).sameItemId((IItemHandle) value(old, attribute)) : java.util.Objects.equals(value, value(old, attribute))))
				collector.addInfo(collector.createProblemInfo(message, message, advisorConfiguration.getAttribute("id"))); //$NON-NLS-1$
		}
	}

	private static Object value(IWorkItem workItem, IAttribute attribute) {
		return attribute == null || !workItem.hasAttribute(attribute) ? null : workItem.getValue(attribute);
	}
}
