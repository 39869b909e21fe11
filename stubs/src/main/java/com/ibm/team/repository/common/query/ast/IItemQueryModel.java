// Stand-in for the host platform's IItemQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IItemQueryModel extends ISelectionElement, IDynamicQueryModel {

	IUUIDField itemId();

	/** The item is one of the items given as input arguments. */
	IPredicate _in(IItemHandleInputArg[] handles);

	/** Items of the other model exist whose otherField equals thisField of this model and that match the predicate. */
	default IPredicate _exists(IItemQueryModel other, IField thisField, IField otherField, IPredicate predicate) {
		return QueryNode.make(IPredicate.class, "_exists", other, thisField, otherField, predicate); //$NON-NLS-1$
	}
}
