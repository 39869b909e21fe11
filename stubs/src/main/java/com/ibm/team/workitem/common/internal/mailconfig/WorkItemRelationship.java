// Stand-in for the host platform's WorkItemRelationship: how a contributor stands to a changed work item, for the mail filters.
package com.ibm.team.workitem.common.internal.mailconfig;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public enum WorkItemRelationship {
	MODIFIER, OWNER, CREATOR, SUBSCRIBER;

	/** The relationship's name for display. */
	public String getName(LocalizationContext context) {
		return name().charAt(0) + name().substring(1).toLowerCase();
	}
}
