// Stand-in for the host platform's IStringField: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IStringField extends IField {

	IPredicate _like(Object value, char escape);

	IPredicate _ignoreCaseLike(Object value);

	IPredicate _ignoreCaseLike(Object value, char escape);

	IPredicate _like(Object value);
}
