// Stand-in for the host platform's IDynamicQueryModel: a query model reached by field and reference names.
package com.ibm.team.repository.common.query.ast;

public interface IDynamicQueryModel {

	/** The field of this model with that name (a QueryNode proxy records the call). */
	default IField getField(String name) {
		return QueryNode.make(IField.class, "getField", name); //$NON-NLS-1$
	}

	/** The model that the reference of that name leads to. */
	default IDynamicQueryModel getReference(String name) {
		return QueryNode.make(IDynamicQueryModel.class, "getReference", name); //$NON-NLS-1$
	}

	/** The state extension entries of this model have one with that key. */
	default IPredicate _keyExists(IStringInputArg key) {
		return QueryNode.make(IPredicate.class, "_keyExists", key); //$NON-NLS-1$
	}

	/** The item type of this model (unknown to a plain model). */
	default com.ibm.team.repository.common.IItemType getItemType() {
		return null;
	}
}
