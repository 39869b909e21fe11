// Stand-in for the host platform's WorkItemChange: the kinds of work item change that a contributor's mail filters name; a generic one
// applies when one of its attributes changed.
package com.ibm.team.workitem.common.internal.mailconfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public enum WorkItemChange {
	WORK_ITEM_CREATED_REOPENED(false), WORK_ITEM_COMPLETED(false), START_STOP_WORKING_CHANGE(false), OTHER_STATE_CHANGE(false),
	OWNER_CHANGE(true, "owner"), //$NON-NLS-1$
	COMMENT_CHANGE(true, "comments"), //$NON-NLS-1$
	SUMMARY_CHANGE(true, "summary"), //$NON-NLS-1$
	OTHER_CHANGE(false);

	private final boolean fGeneric;
	private final Set<String> fAttributes;

	WorkItemChange(boolean generic, String... attributes) {
		fGeneric = generic;
		fAttributes = new HashSet<String>(Arrays.asList(attributes));
	}

	/** Whether the change is one of named attributes (else a state change kind or any other change). */
	public boolean isGeneric() {
		return fGeneric;
	}

	/** Whether one of the changed attributes is one of this change's. */
	public boolean applies(Set<String> changedAttributes) {
		return !Collections.disjoint(fAttributes, changedAttributes);
	}

	/** The attributes that the generic changes name. */
	public static Set<String> getAttributeIdenfitiers() {
		Set<String> result = new HashSet<String>();
		for (WorkItemChange change : values())
			result.addAll(change.fAttributes);
		return result;
	}

	public String getName(LocalizationContext context) {
		return name();
	}
}
