// Stand-in for the host platform's CategoryTreeNode: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.util;

public abstract class CategoryTreeNode {

	public void renameTo(String arg0) {
		}
}
