// Stand-in for the host platform's BaseAuditableLinkQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links.query;

public abstract class BaseAuditableLinkQueryModel {
	public interface AuditableLinkQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		AuditableLinkQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(AuditableLinkQueryModel.class, "AuditableLink"); //$NON-NLS-1$

		/** The link type id. */
		com.ibm.team.repository.common.query.ast.IStringField name();

		ReferenceQueryModel sourceRef();

		com.ibm.team.repository.common.query.ast.IBooleanField archived();

		ReferenceQueryModel targetRef();

		/** Items of the other model exist whose field equals this model's field and that match the predicate. */
		com.ibm.team.repository.common.query.ast.IPredicate _exists(com.ibm.team.repository.common.query.ast.IItemQueryModel other, com.ibm.team.repository.common.query.ast.IField thisField,
				com.ibm.team.repository.common.query.ast.IField otherField, com.ibm.team.repository.common.query.ast.IPredicate predicate);
	}

	/** One end of a link: an item reference or a URI reference. */
	public interface ReferenceQueryModel extends BaseReferenceQueryModel.ReferenceQueryModel {

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel referencedItem();

		com.ibm.team.repository.common.query.ast.IStringField uri();

		/** 0 for an item reference, 1 for a URI reference. */
		com.ibm.team.repository.common.query.ast.IField referenceType();
	}
}
