// Stand-in for the host platform's IItemQueryModel: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.query.ast;

public interface IItemQueryModel extends ISelectionElement, IDynamicQueryModel {

	IUUIDField itemId();
}
