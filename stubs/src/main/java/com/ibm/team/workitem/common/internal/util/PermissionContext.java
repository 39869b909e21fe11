// Stand-in for the host platform's PermissionContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;

public abstract class PermissionContext {

	public void setDefault(QueryDescriptor arg0) {
		}

	public void setDefaultMigration(IItem arg0) {
		}
}
