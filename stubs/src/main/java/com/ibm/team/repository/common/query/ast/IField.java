// Stand-in for the host platform's IField: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IField extends ISelectionElement {

	IPredicate _eq(Object value);

	IPredicate _notEq(Object value);

	IPredicate _lt(Object value);

	IPredicate _ltOrEq(Object value);

	IPredicate _gt(Object value);

	IPredicate _gtOrEq(Object value);

	IPredicate _in(Object[] values);

	IPredicate _inLargeList(IInListValueSource<?> values);

	IPredicate _like(Object value);

	IPredicate _isNull();

	IPredicate _isTypeOf(com.ibm.team.repository.common.IItemType itemType);

	IPredicate _eqKeyValue(Object key, Object value);

	/** The referenced item is of the item type given as an input argument. */
	IPredicate _isTypeOf(IItemTypeInputArg itemType);
}
