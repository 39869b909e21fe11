// Stand-in for the host platform's PermissionContext: sets the read-permission context of a new or migrated item to the default one (a work item's: its project area).
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;

public abstract class PermissionContext {

	/** A work item's default context is its project area (other items keep theirs here). */
	public static void setDefault(IItem arg0) {
		if (arg0 instanceof com.ibm.team.workitem.common.model.IWorkItem && ((com.ibm.team.workitem.common.model.IWorkItem) arg0).getProjectArea() != null)
			((com.ibm.team.workitem.common.model.IWorkItem) arg0).setContextId(((com.ibm.team.workitem.common.model.IWorkItem) arg0).getProjectArea().getItemId());
	}

	public static void setDefaultMigration(IItem arg0) {
		}
}
