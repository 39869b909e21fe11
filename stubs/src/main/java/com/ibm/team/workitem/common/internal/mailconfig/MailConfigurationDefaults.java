// Stand-in for the host platform's MailConfigurationDefaults: the mail filters of a contributor who set none: every relationship hears of every change.
package com.ibm.team.workitem.common.internal.mailconfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MailConfigurationDefaults {

	public static final Map<WorkItemChange, List<WorkItemRelationship>> FILTERS = new HashMap<WorkItemChange, List<WorkItemRelationship>>();

	static {
		for (WorkItemChange change : WorkItemChange.values())
			FILTERS.put(change, Arrays.asList(WorkItemRelationship.values()));
	}
}
