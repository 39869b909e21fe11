// Stand-in for the host platform's BaseReferenceQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links.query;

public abstract class BaseReferenceQueryModel {

	/** One end of a link in a query (see BaseAuditableLinkQueryModel.ReferenceQueryModel). */
	public interface ReferenceQueryModel extends com.ibm.team.repository.common.query.ast.IDynamicQueryModel {

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel referencedItem();
	}
}
