// Stand-in for the host platform's SyntheticAttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.query;

import java.util.Set;

import java.util.HashSet;

public abstract class SyntheticAttributeIdentifiers {

	/** The synthetic attributes that queries can still use. */
	public static final Set<String> QUERYABLE_ATTRIBUTES = new HashSet<String>();
}
