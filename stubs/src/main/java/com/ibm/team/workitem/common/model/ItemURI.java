// Stand-in for the host platform's ItemURI: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.IAuditableCommon;
import java.net.URI;

public abstract class ItemURI {

	/** The public URI of the work item's comment at the (zero-based) index, as the work item's OSLC 1.0 document names it and a browser reads it: the repository URI followed by oslc/resources/itemId/comments/index. */
	public static URI createWorkItemCommentURI(IAuditableCommon arg0, IWorkItem arg1, int arg2) {
		String base = arg0.getPublicRepositoryURI();
		return URI.create((base == null ? "" : base.endsWith("/") ? base : base + "/") + "oslc/resources/" + arg1.getItemId().getUuidValue() + "/comments/" + arg2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** The public URI of the item by its item id: the repository URI followed by resource/itemOid/<namespace>.<Type>/itemId. */
	public static URI generateAuditableURI(String arg0, Object arg1) {
		return com.ibm.team.repository.common.Location.itemLocation((com.ibm.team.repository.common.IItemHandle) arg1, arg0).toAbsoluteUri();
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
