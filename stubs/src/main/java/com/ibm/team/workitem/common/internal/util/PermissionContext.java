// Stand-in for the host platform's PermissionContext: sets the read-permission context of a new or migrated item to the default (public) one; the stand-in store keeps no contexts.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.workitem.common.internal.query.QueryDescriptor;

public abstract class PermissionContext {

	public static void setDefault(IItem arg0) {
		}

	public static void setDefaultMigration(IItem arg0) {
		}
}
