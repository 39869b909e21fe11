// Stand-in for the host platform's AuditableCommon: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import java.util.List;

public abstract class AuditableCommon implements IAuditableCommon {

	private final ICommonServiceContext fServiceContext;

	public AuditableCommon(ICommonServiceContext serviceContext) {
		fServiceContext = serviceContext;
	}

	public ICommonServiceContext getServiceContext() {
		return fServiceContext;
	}

	public boolean isSet(int arg0, int arg1) {
		return false;
	}

	public Object update(List<IAuditable> arg0, Object arg1) {
		return null;
	}

	public IAccessGroup getAccessGroupForGroupContextId(UUID arg0, Object arg1) {
		return null;
	}

	public IItem fetchItem(UUID arg0, Object arg1) {
		return null;
	}
}
