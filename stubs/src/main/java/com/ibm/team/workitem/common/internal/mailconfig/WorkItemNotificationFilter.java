// Stand-in for the host platform's WorkItemNotificationFilter: reads a contributor's mail filters (a filter child with a child per
// relationship, holding a child per change kind that is mailed, as the mail configuration REST service writes them), else the defaults.
package com.ibm.team.workitem.common.internal.mailconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.foundation.common.util.IMemento;

public abstract class WorkItemNotificationFilter {

	public static Map<WorkItemChange, List<WorkItemRelationship>> createFrom(IMemento memento) {
		IMemento filter = memento == null ? null : memento.getChild("filter"); //$NON-NLS-1$
		if (filter == null)
			return MailConfigurationDefaults.FILTERS;
		Map<WorkItemChange, List<WorkItemRelationship>> filters = new HashMap<WorkItemChange, List<WorkItemRelationship>>();
		for (WorkItemChange change : WorkItemChange.values()) {
			List<WorkItemRelationship> relations = new ArrayList<WorkItemRelationship>();
			for (WorkItemRelationship relation : WorkItemRelationship.values()) {
				IMemento changes = filter.getChild(relation.name());
				if (changes != null && changes.getChild(change.name()) != null)
					relations.add(relation);
			}
			filters.put(change, relations);
		}
		return filters;
	}
}
