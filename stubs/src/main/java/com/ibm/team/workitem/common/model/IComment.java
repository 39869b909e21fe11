// Stand-in for the host platform's work item model: one comment of a work item.
package com.ibm.team.workitem.common.model;

public interface IComment {
	com.ibm.team.repository.common.IContributorHandle getCreator();
	com.ibm.team.foundation.common.text.XMLString getHTMLContent();

	java.sql.Timestamp getCreationDate();

	/** The helper type of comments, which work items hold. */
	com.ibm.team.repository.common.IType HELPER_TYPE = new com.ibm.team.repository.common.IType() {
		public String getName() {
			return "Comment"; //$NON-NLS-1$
		}

		public String getNamespaceURI() {
			return "com.ibm.team.workitem"; //$NON-NLS-1$
		}
	};

	String CONTENT_PROPERTY = "content"; //$NON-NLS-1$
}
