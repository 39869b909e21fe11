// Stand-in for the host platform's WorkItemNotificationFilter: reads a contributor's mail filters (a child per change kind, named after it,
// with a boolean attribute per relationship), else the defaults.
package com.ibm.team.workitem.common.internal.mailconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.foundation.common.util.IMemento;

public abstract class WorkItemNotificationFilter {

	public static Map<WorkItemChange, List<WorkItemRelationship>> createFrom(IMemento memento) {
		if (memento == null)
			return MailConfigurationDefaults.FILTERS;
		Map<WorkItemChange, List<WorkItemRelationship>> filters = new HashMap<WorkItemChange, List<WorkItemRelationship>>();
		for (WorkItemChange change : WorkItemChange.values()) {
			IMemento child = memento.getChild(change.name());
			List<WorkItemRelationship> relations = new ArrayList<WorkItemRelationship>();
			for (WorkItemRelationship relation : WorkItemRelationship.values()) {
				Boolean on = child == null ? null : child.getBoolean(relation.name());
				if (on == null ? MailConfigurationDefaults.FILTERS.get(change).contains(relation) : on.booleanValue())
					relations.add(relation);
			}
			filters.put(change, relations);
		}
		return filters;
	}
}
