// Stand-in for the host platform's ItemURI: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.IAuditableCommon;
import java.net.URI;

public abstract class ItemURI {

	public static URI createWorkItemCommentURI(IAuditableCommon arg0, IWorkItem arg1, int arg2) {
		return null;
	}

	public static Object generateAuditableURI(String arg0, Object arg1) {
		return null;
	}
}
