// Stand-in for the host platform's repository: an auditable item state.
package com.ibm.team.repository.common;

public interface IAuditable extends IItem, IAuditableHandle {

	void protect();

	boolean isWorkingCopy();

	IItemHandle getItemHandle();

	boolean sameStateId(IAuditable arg0);

	Object getWorkingCopy();

	boolean isComplete();

	boolean isPropertySet(String arg0);

	boolean isNewItem();

	java.util.Date modified();

	com.ibm.team.repository.common.UUID getContextId();

	/** The contributor who saved this state. */
	default IContributorHandle getModifiedBy() {
		return null;
	}
}
