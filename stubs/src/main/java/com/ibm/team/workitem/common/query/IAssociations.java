// Stand-in for the host platform's IAssociations: the sharings of a query with project areas, team areas and contributors.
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

	/** Drops every association whose target is of the type. */
	default void disassociateAll(Class<?> targetType) {
		getContents().removeAll(filterTargets(targetType));
	}

	default IAssociation createAssociation(com.ibm.team.repository.common.IAuditableHandle target) {
		return null;
	}
}
