// Stand-in for the host platform's ISingleItemQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface ISingleItemQueryModel extends IItemQueryModel, IField {

	/** This reference narrowed to the query model of the given item type. */
	IItemQueryModel _target(IItemQueryModel model);

	/** The reference names an item that is not (or no longer) stored. */
	IPredicate _isMissing();
}
