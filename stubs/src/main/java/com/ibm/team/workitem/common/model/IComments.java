// Stand-in for the host platform's work item model: the ordered comments of a work item.
package com.ibm.team.workitem.common.model;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IContributorHandle;

public interface IComments {

	/** The comments, oldest first. */
	IComment[] getContents();

	/** A new comment, not yet added. */
	IComment createComment(IContributorHandle creator, XMLString content);

	/** Adds the comment after the others. */
	void append(IComment comment);
}
