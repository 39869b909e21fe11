// Stand-in for the host platform's BaseAssociationQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query.query;

public abstract class BaseAssociationQueryModel {
	public interface ManyAssociationQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		com.ibm.team.repository.common.query.ast.IPredicate _isEmpty();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel target();
	}
}
