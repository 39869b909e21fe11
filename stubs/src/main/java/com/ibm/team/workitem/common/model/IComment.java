// Stand-in for the host platform's work item model: one comment of a work item.
package com.ibm.team.workitem.common.model;

public interface IComment {
	com.ibm.team.repository.common.IContributorHandle getCreator();
	com.ibm.team.foundation.common.text.XMLString getHTMLContent();

	java.sql.Timestamp getCreationDate();
}
