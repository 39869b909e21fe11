// Stand-in for the host platform's repository: an auditable item state.
package com.ibm.team.repository.common;

public interface IAuditable extends IItem, IAuditableHandle {

	void protect();

	Object isWorkingCopy();

	Object getItemHandle();

	boolean sameStateId(IAuditable arg0);

	Object getWorkingCopy();

	Object isComplete();

	boolean isPropertySet(String arg0);

	boolean isNewItem();

	java.util.Date modified();
}
