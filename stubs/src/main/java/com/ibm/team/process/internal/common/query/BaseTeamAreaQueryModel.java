// Stand-in for the host platform's BaseTeamAreaQueryModel: the query model of the team area: its project area and members, as QueryNode proxies from ROOT.
package com.ibm.team.process.internal.common.query;

public abstract class BaseTeamAreaQueryModel {

	public interface TeamAreaQueryModel extends com.ibm.team.repository.common.query.ast.IItemQueryModel {
		TeamAreaQueryModel ROOT = com.ibm.team.repository.common.query.ast.QueryNode.root(TeamAreaQueryModel.class, "TeamArea"); //$NON-NLS-1$

		com.ibm.team.repository.common.query.ast.ISingleItemQueryModel projectArea();

		com.ibm.team.repository.common.query.ast.IManyItemQueryModel members();
	}
}
