// Stand-in for the host platform's BaseWorkItemQueryModel: the query model of the item type: its fields and references, as QueryNode proxies from ROOT.
package com.ibm.team.workitem.common.internal.model.query;

public abstract class BaseWorkItemQueryModel {
	public interface WorkItemQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		WorkItemQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(WorkItemQueryModel.class, "WorkItem"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.IStateExtensions booleanExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions intExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions longExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions stringExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions mediumStringExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions largeStringExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions timestampExtensions();

		com.ibm.team.repository.common.query.ast.IStateExtensions bigDecimalExtensions();

		com.ibm.team.repository.common.query.ast.IField id();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel owner();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel target();

		com.ibm.team.repository.common.query.ast.IStringField internalSequenceValue();

		com.ibm.team.repository.common.query.ast.IStringField workItemType();

		ProjectAreaReference projectArea();

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel category();

		ApprovalsReference internalApprovals();

		com.ibm.team.repository.common.query.ast.IStringField internalState();

		com.ibm.team.repository.common.query.ast.IStringField internalResolution();
	}

	/** The project area of an item, as a reference in a query. */
	public interface ProjectAreaReference extends com.ibm.team.repository.common.query.ast.ISingleItemQueryModel {
		com.ibm.team.repository.common.query.ast.IBooleanField archived();
	}

	/** The approvals of a work item, as a reference in a query. */
	public interface ApprovalsReference extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		com.ibm.team.repository.common.query.ast.IStringField stateIdentifier();
	}
}
