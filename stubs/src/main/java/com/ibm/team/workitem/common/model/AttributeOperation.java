// Stand-in for the host platform's work item model: the comparison an attribute expression makes.
package com.ibm.team.workitem.common.model;

public enum AttributeOperation {
	EQUALS,
	NOT_EQUALS,
	STATE_GROUP_EQUALS,
	STATE_GROUP_NOT_EQUALS,
	GREATER_OR_EQUALS,
	SMALLER_OR_EQUALS,
	CONTAINS,
	NOT_CONTAINS,
	STARTS_WITH,
	ENDS_WITH,
	MATCHES,
	NOT_MATCHES,
	AFTER,
	BEFORE,
	TEAM_AREA_EQUALS,
	TEAM_AREA_NOT_EQUALS;
}
