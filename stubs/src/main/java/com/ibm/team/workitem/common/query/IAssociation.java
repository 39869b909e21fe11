// Stand-in for the host platform's IAssociation: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

public interface IAssociation {

	/** The item the query is shared with. */
	com.ibm.team.repository.common.IAuditableHandle getTarget();
}
