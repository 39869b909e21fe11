// Stand-in for the host platform's IBooleanField: a boolean property in a query model, as a QueryNode proxy.
package com.ibm.team.repository.common.query.ast;

public interface IBooleanField extends IField {

	IPredicate _isTrue();

	IPredicate _isFalse();
}
