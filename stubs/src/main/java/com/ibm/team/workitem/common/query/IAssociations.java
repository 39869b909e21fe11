// Stand-in for the host platform's IAssociations: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProcessAreaHandle;
import java.util.List;

public interface IAssociations {

	IAssociation createAssociation(IProjectAreaHandle arg0);

	Object associate(IAssociation arg0);

	boolean containsTarget(IProjectAreaHandle arg0);

	java.util.List<IAssociation> getContents();

	List<IAssociation> filterTargets(Class<?> arg0);
}
