// Stand-in for the host platform's WorkItemAttachmentReferenceTransformer: turns attachment references in wiki text into links.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class WorkItemAttachmentReferenceTransformer {

	public WorkItemAttachmentReferenceTransformer(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}
}
