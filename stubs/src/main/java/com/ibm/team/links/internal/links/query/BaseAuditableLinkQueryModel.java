// Stand-in for the host platform's BaseAuditableLinkQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.links.internal.links.query;

public abstract class BaseAuditableLinkQueryModel {
	public interface AuditableLinkQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		AuditableLinkQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(AuditableLinkQueryModel.class, "AuditableLink"); //$NON-NLS-1$
	}
}
