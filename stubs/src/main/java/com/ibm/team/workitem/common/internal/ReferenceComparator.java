// Stand-in for the host platform's ReferenceComparator: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal;

public class ReferenceComparator implements java.util.Comparator<com.ibm.team.links.common.IReference> {

	/** By comment, the order that references are listed in. */
	public int compare(com.ibm.team.links.common.IReference a, com.ibm.team.links.common.IReference b) {
		return String.valueOf(a.getComment()).compareTo(String.valueOf(b.getComment()));
	}
}
