// Stand-in for the host platform's QueryDescriptor: the item class of a stored work item query, which the service casts query descriptors to.
package com.ibm.team.workitem.common.internal.query;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.repository.common.IContributorHandle;

public abstract class QueryDescriptor implements com.ibm.team.workitem.common.query.IQueryDescriptor {

	public com.ibm.team.workitem.common.query.IAssociations getAssociations() {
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

	public String getDescription() {
		return null;
	}

	public String getQueryType() {
		return null;
	}

	public String getTags() {
		return null;
	}

	public String getName() {
		return null;
	}

	public String getId() {
		return null;
	}

	public void setDescription(String arg0) {
		}

	public void setCreator(IContributorHandle arg0) {
		}
}
