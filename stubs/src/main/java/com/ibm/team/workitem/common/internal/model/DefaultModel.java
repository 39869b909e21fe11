// Stand-in for the host platform's DefaultModel: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

import com.ibm.team.repository.common.UUID;

public abstract class DefaultModel {

	/** The item id of the placeholder contributor that stands for "nobody" (the owner of an unassigned work item). */
	public static final UUID NULL_CONTRIBUTOR_ITEM_ID = UUID.generate();

	/** The display name of the placeholder contributor that stands for "nobody". */
	public static final String NULL_CONTRIBUTOR_NAME = "Unassigned"; //$NON-NLS-1$

	public static final Object NULL_CATEGORY_NAME = null;
}
