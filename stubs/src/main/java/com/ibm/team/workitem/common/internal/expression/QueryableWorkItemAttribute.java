// Stand-in for the host platform's QueryableWorkItemAttribute: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

import com.ibm.team.workitem.common.model.IAttribute;

public abstract class QueryableWorkItemAttribute {

	public IAttribute getAttribute() {
		return null;
	}
}
