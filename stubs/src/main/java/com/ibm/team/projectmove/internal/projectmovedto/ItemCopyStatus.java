// Stand-in for the host platform's ItemCopyStatus: the outcome of copying one item to the target repository of a project move.
package com.ibm.team.projectmove.internal.projectmovedto;

public class ItemCopyStatus {

	private Object fCopiedItem;

	public Object getCopiedItem() {
		return fCopiedItem;
	}

	public void setCopiedItem(Object copiedItem) {
		fCopiedItem = copiedItem;
	}
}
