// Stand-in for the host platform's ITeamAreaHierarchy: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface ITeamAreaHierarchy {

	IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea);
}
