// Stand-in for the host platform's IAssociations: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import com.ibm.team.process.common.IProjectAreaHandle;

public interface IAssociations {

	IAssociation createAssociation(IProjectAreaHandle arg0);

	Object associate(IAssociation arg0);

	Object containsTarget(IProjectAreaHandle arg0);
}
