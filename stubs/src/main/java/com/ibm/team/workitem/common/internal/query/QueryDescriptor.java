// Stand-in for the host platform's QueryDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.expression.Expression;

public abstract class QueryDescriptor {

	public Object getAssociations() {
		return null;
	}

	public void setName(String arg0) {
		}

	public void setExpression(Expression arg0) {
		}

	public void setTags(String arg0) {
		}

	public void setQueryType(String arg0) {
		}

	public void setProjectArea(IProjectAreaHandle arg0) {
		}

	public void setId(String arg0) {
		}

	public String getInternalExpression() {
		return null;
	}

	public Object getDescription() {
		return null;
	}

	public Object getQueryType() {
		return null;
	}

	public Object getTags() {
		return null;
	}

	public Object getName() {
		return null;
	}

	public Object getId() {
		return null;
	}
}
