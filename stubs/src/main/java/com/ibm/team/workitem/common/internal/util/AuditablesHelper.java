// Stand-in for the host platform's AuditablesHelper: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.workitem.common.model.ItemProfile;
import java.util.Collection;

public abstract class AuditablesHelper {

	public Collection getProperties(ItemProfile<?> arg0, IItemType arg1) {
		return null;
	}

	public Object allProperties(IItemType arg0) {
		return null;
	}
}
