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

	/** The public URI of the attachment with the given id: the repository URI followed by resource/itemName/com.ibm.team.workitem.Attachment/id. */
	public static URI createAttachmentURI(IAuditableCommon auditableCommon, int id) {
		String base = auditableCommon.getPublicRepositoryURI();
		if (base == null)
			base = ""; //$NON-NLS-1$
		if (!base.endsWith("/")) //$NON-NLS-1$
			base += "/"; //$NON-NLS-1$
		return URI.create(base + "resource/itemName/com.ibm.team.workitem.Attachment/" + id); //$NON-NLS-1$
	}
}
