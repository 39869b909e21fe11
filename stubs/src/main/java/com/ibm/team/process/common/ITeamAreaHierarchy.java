// Stand-in for the host platform's ITeamAreaHierarchy: declared from the calls that the work item service makes.
package com.ibm.team.process.common;

public interface ITeamAreaHierarchy {

	IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea);

	default java.util.Set<ITeamAreaHandle> getRoots() {
		return new java.util.HashSet<ITeamAreaHandle>();
	}

	default java.util.Set<ITeamAreaHandle> getChildren(ITeamAreaHandle teamArea) {
		return new java.util.HashSet<ITeamAreaHandle>();
	}

	default ITeamAreaHandle getParent(ITeamAreaHandle teamArea) {
		return null;
	}

	default java.util.List<ITeamAreaHandle> getTeamAreas() {
		return new java.util.ArrayList<ITeamAreaHandle>();
	}
}
