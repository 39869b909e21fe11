// Stand-in for the host platform's DefaultModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.repository.common.UUID;

public abstract class DefaultModel {

	public static final UUID NULL_CONTRIBUTOR_ITEM_ID = null;

	/** The display name of the placeholder contributor that stands for "nobody". */
	public static final String NULL_CONTRIBUTOR_NAME = "Unassigned"; //$NON-NLS-1$

	public static final Object NULL_CATEGORY_NAME = null;
}
