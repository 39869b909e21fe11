// Stand-in for the host platform's WorkItemAttachmentReferenceTransformer: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.wiki.transformer;

public class WorkItemAttachmentReferenceTransformer {

	public WorkItemAttachmentReferenceTransformer(com.ibm.team.workitem.common.IAuditableCommon auditableCommon) {
	}
}
