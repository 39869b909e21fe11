// Stand-in for the host platform's ScopedQueriesDTO: the queries of one scope (personal, team area, project area, ...).
package com.ibm.team.workitem.common.internal.query.rest.dto;

public class ScopedQueriesDTO {

	private int fScope;
	private String fScopeName;
	private String fScopeItemId;
	private final java.util.List<QueryDTO> fQueries = new java.util.ArrayList<QueryDTO>();

	public int getScope() {
		return fScope;
	}

	public void setScope(int scope) {
		fScope = scope;
	}

	public String getScopeName() {
		return fScopeName;
	}

	public void setScopeName(String scopeName) {
		fScopeName = scopeName;
	}

	public String getScopeItemId() {
		return fScopeItemId;
	}

	public void setScopeItemId(String scopeItemId) {
		fScopeItemId = scopeItemId;
	}

	public java.util.List<QueryDTO> getQueries() {
		return fQueries;
	}
}
