// Stand-in for the host platform's BaseAttachmentQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseAttachmentQueryModel {

	public interface AttachmentQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		AttachmentQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(AttachmentQueryModel.class, "Attachment"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.IField id();
	}
}
