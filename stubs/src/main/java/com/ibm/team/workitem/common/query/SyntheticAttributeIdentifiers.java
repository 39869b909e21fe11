// Stand-in for the host platform's SyntheticAttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import java.util.Set;

import java.util.HashSet;

public abstract class SyntheticAttributeIdentifiers {

	/** The synthetic attributes that queries can still use. */
	public static final Set<String> QUERYABLE_ATTRIBUTES = new HashSet<String>();

	/** The synthetic attributes that results can be grouped by. */
	public static final Set<String> GROUPING_ATTRIBUTES = new HashSet<String>();

	/** The synthetic attributes that stand for lists of attributes rather than one value. */
	public static final Set<String> ATTRIBUTE_LIST = new HashSet<String>();
}
