// Stand-in for the host platform's DefaultModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.repository.common.UUID;

public abstract class DefaultModel {

	public static final UUID NULL_CONTRIBUTOR_ITEM_ID = null;
}
