// Stand-in for the host platform's SequenceValue: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

import com.ibm.team.repository.common.IContributorHandle;

public abstract class SequenceValue {

	public static final SequenceValue NEW = null;

	public static final Object FACTORY = null;

	public boolean isNew() {
		return false;
	}

	public static final SequenceValue INITIAL = null;

	public Object serializeSequenceValue(IContributorHandle arg0) {
		return null;
	}
}
